/*
 * Working replacement for one tutorial step: an overlay over the whole activity that marks its
 * target view with a circle or a rectangle and shows the content text and a dismiss button.
 */
package c.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class f extends FrameLayout {

    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private View target;
    private boolean circle;
    private Runnable onDismiss;

    private f(Context context) {
        super(context);
        setWillNotDraw(false);
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeWidth(6);
        markPaint.setColor(Color.WHITE);
    }

    void show(Activity activity, long delay, Runnable onDismiss) {
        this.onDismiss = onDismiss;
        final ViewGroup window = (ViewGroup) activity.getWindow().getDecorView();
        window.postDelayed(new Runnable() {
            @Override
            public void run() {
                window.addView(f.this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }, delay);
    }

    private void dismiss() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
            onDismiss.run();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xCC000000);
        if (target == null) {
            return;
        }
        int[] at = new int[2];
        int[] here = new int[2];
        target.getLocationInWindow(at);
        getLocationInWindow(here);
        float left = at[0] - here[0], top = at[1] - here[1];
        float width = target.getWidth(), height = target.getHeight();
        if (circle) {
            canvas.drawCircle(left + width / 2, top + height / 2, Math.max(width, height) / 2 + 8, markPaint);
        } else {
            canvas.drawRect(left - 8, top - 8, left + width + 8, top + height + 8, markPaint);
        }
    }

    public static class a_2 {
        private final f step;
        private final TextView content;
        private final Button dismiss;
        private final OnClickListener dismissStep;

        public a_2(Activity activity) {
            step = new f(activity);
            dismissStep = v -> step.dismiss();
            LinearLayout box = new LinearLayout(activity);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setGravity(Gravity.CENTER);
            box.setPadding(32, 32, 32, 32);
            content = new TextView(activity);
            content.setTextColor(Color.WHITE);
            content.setTextSize(18);
            box.addView(content);
            dismiss = new Button(activity);
            dismiss.setText("GOT IT");
            dismiss.setOnClickListener(dismissStep);
            box.addView(dismiss);
            step.addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM));
            step.setClickable(true);
        }

        /** The view to mark. */
        public a_2 a(View target) {
            step.target = target;
            return this;
        }

        /** Marks the target with a circle. */
        public a_2 a() {
            step.circle = true;
            return this;
        }

        /** Marks the target with a rectangle. */
        public a_2 b() {
            step.circle = false;
            return this;
        }

        /** Whether a touch anywhere dismisses the step. */
        public a_2 a(boolean dismissOnTouch) {
            step.setOnClickListener(dismissOnTouch ? dismissStep : null);
            return this;
        }

        public a_2 b(String text) {
            content.setText(text);
            return this;
        }

        public a_2 a(int textColor) {
            content.setTextColor(textColor);
            return this;
        }

        /** The dismiss button's text. */
        public a_2 a(String text) {
            dismiss.setText(text);
            return this;
        }

        public f c() {
            return step;
        }
    }
}
