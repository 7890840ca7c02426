package com.velvaro.BorderlandsTPS;

import android.widget.TextView;

// Sets the install progress text on the handler thread
public class UpdateProgressText implements Runnable
{
	private final TextView view;
	private final String text;

	public UpdateProgressText(TextView textView, String newText)
	{
		view = textView;
		text = newText;
	}

	public void run()
	{
		if (view != null)
		{
			view.setText(text);
		}
	}
}
