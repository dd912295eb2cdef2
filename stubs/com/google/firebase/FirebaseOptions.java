/* Stand-in for com.google.firebase.FirebaseOptions (see FirebaseApp). */
package com.google.firebase;

public class FirebaseOptions {
    final String projectId;

    private FirebaseOptions(String projectId) {
        this.projectId = projectId;
    }

    public static class Builder {
        private String projectId;

        public Builder setProjectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        public FirebaseOptions build() {
            return new FirebaseOptions(projectId);
        }
    }
}
