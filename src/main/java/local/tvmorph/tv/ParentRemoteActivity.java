/*
 * Shows a large text prompt for a request carried in the intent extras app, operation and minutes.
 * Through AppLocks.parent, "stop" calls ParentalTimer.stop and "time" calls ParentalTimer.set for
 * 1 to 1440 minutes.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public final class ParentRemoteActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(FamilyText.t(this,
                "طلب رقابة أبوية من الموبايل — أدخل رقم الأهل للموافقة",
                "Phone parental-control request — enter the parent PIN to approve"));
        text.setTextSize(28f);
        text.setPadding(48, 48, 48, 48);
        setContentView(text);
        String app = getIntent().getStringExtra("app");
        String op = getIntent().getStringExtra("operation");
        // Defaults to -1, which fails the range check, so a time request without minutes does
        // nothing.
        int minutes = getIntent().getIntExtra("minutes", -1);
        // With no app or no configured lock, setup guidance replaces the prompt, nothing is
        // applied and the activity stays open.
        if (app == null || !AppLocks.configured(this)) {
            text.setText(FamilyText.t(this,
                    "عيّن رقم الأهل أولًا من إعدادات Morph TV ← الرقابة الأبوية، ثم أعد الطلب.",
                    "Set a parent PIN in Morph TV Settings > Parental controls, then retry."));
            return;
        }
        AppLocks.parent(this, () -> {
            if ("stop".equals(op)) ParentalTimer.stop(this, app);
            else if ("time".equals(op)
                    && minutes >= 1
                    && minutes <= 1440) ParentalTimer.set(this, app, minutes);
            // Finishes after any operation, including an unknown one that changes nothing.
            finish();
        });
    }
}
