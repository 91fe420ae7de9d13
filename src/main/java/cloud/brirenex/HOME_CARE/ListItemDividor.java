/*
 * Draws a line one density-independent pixel thick under each visible row except the last, inset
 * by the list's left and right padding.
 */
package cloud.brirenex.HOME_CARE;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A thin line between the rows of a list.
 */
public class ListItemDividor extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();

    public ListItemDividor(Context context) {
        paint.setColor(ContextCompat.getColor(context, R.color.divider));
        // The stroke width equals the display density, so one dp: 1 px at density 1.0, 3 px at
        // density 3.0.
        paint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Stops at count - 1 so no line follows the last visible child. onDraw paints the lines
        // under the item views.
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            c.drawLine(parent.getPaddingLeft(), child.getBottom(), parent.getWidth() - parent.getPaddingRight(), child.getBottom(), paint);
        }
    }
}
