/*
 * Stand-in for AppCompat's AppCompatButton: a plain Button (AppCompat is served only with its whole
 * resource tree, which would outgrow its one caller, send_file_activity).
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class AppCompatButton extends Button {
    public AppCompatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
