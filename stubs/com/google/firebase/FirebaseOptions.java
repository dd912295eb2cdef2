/* Stand-in for com.google.firebase.FirebaseOptions (see FirebaseApp). */
package com.google.firebase;

public class FirebaseOptions {
    final String applicationId;
    final String apiKey;
    final String projectId;

    private FirebaseOptions(String applicationId, String apiKey, String projectId) {
        this.applicationId = applicationId;
        this.apiKey = apiKey;
        this.projectId = projectId;
    }

    public static class Builder {
        private String applicationId;
        private String apiKey;
        private String projectId;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setProjectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        /** A project is named by its application id: without one there is nothing to set up. */
        public FirebaseOptions build() {
            if (applicationId == null || applicationId.trim().isEmpty()) {
                throw new IllegalStateException("ApplicationId must be set.");
            }
            return new FirebaseOptions(applicationId, apiKey, projectId);
        }
    }
}
