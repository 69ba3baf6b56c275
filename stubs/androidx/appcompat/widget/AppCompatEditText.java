/*
 * Stand-in for androidx.appcompat.widget.AppCompatEditText: the framework EditText.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.EditText;

/**
 * Has no tinting and no AttributeSet constructors, unlike AppCompat's.
 */
public class AppCompatEditText extends EditText
{
	public AppCompatEditText(Context context)
	{
		super(context);
	}
}
