package app.swipe;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Swiping a row to the left uncovers buttons behind it; tapping one runs its callback for that
 * row. The subclass says which buttons a row has.
 */
public abstract class SwipeHelper extends ItemTouchHelper.SimpleCallback {
    private final RecyclerView recyclerView;
    private final int buttonWidth;
    private final List<SwipeButton> shownButtons = new ArrayList<>();
    private int swipedPosition = -1;

    public SwipeHelper(Activity activity, RecyclerView recyclerView, int buttonWidth) {
        super(0, ItemTouchHelper.LEFT);
        this.recyclerView = recyclerView;
        this.buttonWidth = buttonWidth;
        recyclerView.setOnTouchListener((View v, MotionEvent event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                for (SwipeButton button : shownButtons) {
                    if (button.area != null && button.area.contains(event.getX(), event.getY())) {
                        button.callback.onClick(swipedPosition);
                        return true;
                    }
                }
            }
            return false;
        });
        new ItemTouchHelper(this).attachToRecyclerView(recyclerView);
    }

    public abstract void instantiateUnderlayButtons(RecyclerView.ViewHolder viewHolder, List<SwipeButton> underlayButtons);

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        swipedPosition = viewHolder.getAdapterPosition();
        recyclerView.getAdapter().notifyItemChanged(swipedPosition);
    }

    @Override
    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        return 0.5f * shownButtons.size() * buttonWidth / viewHolder.itemView.getWidth();
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        for (SwipeButton button : shownButtons) {
            button.area = null;
        }
    }

    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0) {
            shownButtons.clear();
            instantiateUnderlayButtons(viewHolder, shownButtons);
            swipedPosition = viewHolder.getAdapterPosition();
            View item = viewHolder.itemView;
            float right = item.getRight();
            float width = Math.min(-dX, shownButtons.size() * buttonWidth) / Math.max(shownButtons.size(), 1);
            for (SwipeButton button : shownButtons) {
                button.draw(canvas, new RectF(right - width, item.getTop(), right, item.getBottom()));
                right -= width;
            }
            dX = Math.max(dX, -shownButtons.size() * buttonWidth);
        }
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    /** One button behind a row: a coloured area with a label. */
    public static class SwipeButton {
        private final String text;
        private final int textSize;
        private final int color;
        private final ButtonCallback callback;
        private RectF area;

        public SwipeButton(Context context, String text, int imageResId, int textSize, int color, ButtonCallback callback) {
            this.text = text;
            this.textSize = textSize;
            this.color = color;
            this.callback = callback;
        }

        void draw(Canvas canvas, RectF rect) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            canvas.drawRect(rect, paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text, rect.centerX(), rect.centerY() + textSize / 3f, paint);
            area = rect;
        }
    }
}
