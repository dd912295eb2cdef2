/*
 * Stand-in for FirebaseUI's com.firebase.ui.firestore.FirestoreRecyclerAdapter, which no registry
 * serves: a RecyclerView adapter over a Firestore query, kept current by a snapshot listener
 * between startListening and stopListening.
 */
package com.firebase.ui.firestore;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.ArrayList;

public abstract class FirestoreRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private final FirestoreRecyclerOptions<T> options;
    private final ObservableSnapshotArray<T> snapshots;
    private ListenerRegistration registration;

    public FirestoreRecyclerAdapter(FirestoreRecyclerOptions<T> options) {
        this.options = options;
        this.snapshots = new ObservableSnapshotArray<>(options.modelClass);
    }

    protected abstract void onBindViewHolder(VH holder, int position, T model);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        onBindViewHolder(holder, position, snapshots.get(position));
    }

    @Override
    public int getItemCount() {
        return snapshots.size();
    }

    public ObservableSnapshotArray<T> getSnapshots() {
        return snapshots;
    }

    public void startListening() {
        if (registration == null) {
            registration = options.query.addSnapshotListener((value, error) -> {
                snapshots.documents.clear();
                if (value != null) {
                    for (DocumentSnapshot document : value) {
                        snapshots.documents.add(document);
                    }
                }
                notifyDataSetChanged();
            });
        }
    }

    public void stopListening() {
        if (registration != null) {
            registration.remove();
            registration = null;
        }
    }

    /** The documents that the adapter shows, in the query's order. */
    public static class ObservableSnapshotArray<T> {
        final ArrayList<DocumentSnapshot> documents = new ArrayList<>();
        private final Class<T> modelClass;

        ObservableSnapshotArray(Class<T> modelClass) {
            this.modelClass = modelClass;
        }

        public DocumentSnapshot getSnapshot(int index) {
            return documents.get(index);
        }

        public T get(int index) {
            return documents.get(index).toObject(modelClass);
        }

        public int size() {
            return documents.size();
        }
    }
}
