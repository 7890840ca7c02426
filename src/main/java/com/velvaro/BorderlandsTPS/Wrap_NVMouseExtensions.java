package com.velvaro.BorderlandsTPS;

import android.hardware.input.InputManager;
import android.util.Log;
import android.view.MotionEvent;

import java.lang.reflect.Method;

/**
 * Mouse extensions resolved by reflection: the relative axes of MotionEvent and the cursor
 * visibility switch of InputManager. init throws when any of them is missing.
 */
public class Wrap_NVMouseExtensions
{
	private static int axisRelativeX, axisRelativeY;
	private static Method cursorVisibility;

	public static void init() throws Exception
	{
		axisRelativeX = MotionEvent.class.getField("AXIS_RELATIVE_X").getInt(null);
		axisRelativeY = MotionEvent.class.getField("AXIS_RELATIVE_Y").getInt(null);
		cursorVisibility = InputManager.class.getMethod("setCursorVisibility", boolean.class);
	}

	public static int getAxisRelativeX()
	{
		return axisRelativeX;
	}

	public static int getAxisRelativeY()
	{
		return axisRelativeY;
	}

	public static void setCursorVisibility(InputManager inputManager, boolean visible)
	{
		try
		{
			cursorVisibility.invoke(inputManager, visible);
		}
		catch (Exception e)
		{
			Log.d("BLTPS", "setCursorVisibility failed: " + e);
		}
	}
}
