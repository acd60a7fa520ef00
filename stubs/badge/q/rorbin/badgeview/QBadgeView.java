package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the badge view library q.rorbin.badgeview, which no registry here serves: only the
 * members the app calls. It draws the badge text on the given background over a corner of the
 * target view. The badge sits in the overlay of the target's root view, so the target keeps its
 * parent and its layout params.
 */
public class QBadgeView extends View implements View.OnLayoutChangeListener {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable badgeBackground;
    private String badgeText = "";
    private View target;
    private int badgeGravity = Gravity.END | Gravity.TOP;
    private float offsetX, offsetY;

    public QBadgeView(Context context) {
        super(context);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(toPx(11, true));
    }

    public QBadgeView setBadgeBackground(Drawable drawable) {
        badgeBackground = drawable;
        invalidate();
        return this;
    }

    public QBadgeView setBadgeText(String text) {
        badgeText = text == null ? "" : text;
        place();
        return this;
    }

    public QBadgeView setBadgeTextSize(float size, boolean isSpValue) {
        textPaint.setTextSize(toPx(size, isSpValue));
        place();
        return this;
    }

    public QBadgeView bindTarget(View view) {
        if (target != view) {
            if (target != null) {
                target.removeOnLayoutChangeListener(this);
                ((ViewGroup) target.getRootView()).getOverlay().remove(this);
            }
            target = view;
            ((ViewGroup) view.getRootView()).getOverlay().add(this);
            view.addOnLayoutChangeListener(this);
        }
        place();
        return this;
    }

    public QBadgeView setBadgeGravity(int gravity) {
        badgeGravity = gravity;
        place();
        return this;
    }

    public QBadgeView setGravityOffset(float x, float y, boolean isDpValue) {
        offsetX = isDpValue ? toPx(x, false) : x;
        offsetY = isDpValue ? toPx(y, false) : y;
        place();
        return this;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        place();
    }

    /** Lays the badge out over the target's corner, in the root view's coordinates. */
    private void place() {
        if (target == null) {
            return;
        }
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        int height = (int) (metrics.descent - metrics.ascent + textPaint.getTextSize() * 0.4f);
        int width = Math.max(height, (int) (textPaint.measureText(badgeText) + height * 0.6f));
        int[] targetAt = new int[2];
        int[] rootAt = new int[2];
        target.getLocationInWindow(targetAt);
        target.getRootView().getLocationInWindow(rootAt);
        int x = targetAt[0] - rootAt[0];
        int y = targetAt[1] - rootAt[1];
        int horizontal = Gravity.getAbsoluteGravity(badgeGravity, target.getLayoutDirection());
        int left = (horizontal & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT
                ? x + (int) offsetX : x + target.getWidth() - width - (int) offsetX;
        int top = (badgeGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM
                ? y + target.getHeight() - height - (int) offsetY : y + (int) offsetY;
        layout(left, top, left + width, top + height);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no drawable set, this stub draws the text alone on a transparent badge, unlike the
        // library, which fills its default colored badge shape behind the text.
        if (badgeBackground != null) {
            badgeBackground.setBounds(0, 0, getWidth(), getHeight());
            badgeBackground.draw(canvas);
        }
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        canvas.drawText(badgeText, getWidth() / 2f, getHeight() / 2f - (metrics.ascent + metrics.descent) / 2f, textPaint);
    }

    private float toPx(float value, boolean isSp) {
        return TypedValue.applyDimension(isSp ? TypedValue.COMPLEX_UNIT_SP : TypedValue.COMPLEX_UNIT_DIP,
                value, getResources().getDisplayMetrics());
    }
}
