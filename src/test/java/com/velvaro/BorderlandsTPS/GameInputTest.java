package com.velvaro.BorderlandsTPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInputManager;

import java.util.ArrayList;
import java.util.List;

/** Jobs 3-4: touches, keys, joystick and mouse events to the engine; input devices and gamepad queries. */
@RunWith(RobolectricTestRunner.class)
public class GameInputTest {

    private static final int[] PAD_AXES = { MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z,
            MotionEvent.AXIS_RZ, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y, MotionEvent.AXIS_LTRIGGER,
            MotionEvent.AXIS_RTRIGGER };
    private static final int[] PAD_KEYS = { KeyEvent.KEYCODE_BUTTON_THUMBL, KeyEvent.KEYCODE_BUTTON_THUMBR,
            KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_B,
            KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BACK };
    private UE3JavaApp game;
    private ShadowInputManager input;

    @Before
    public void setUp() throws Exception {
        TestSupport.acceptSignature(RuntimeEnvironment.getApplication());
        TestSupport.clearEngineLog();
        game = Robolectric.buildActivity(UE3JavaApp.class,
                new Intent(RuntimeEnvironment.getApplication(), UE3JavaApp.class)).setup().get();
        input = shadowOf(game.getSystemService(InputManager.class));
        TestSupport.clearEngineLog();
    }

    private InputDevice device(int id, int controller, int keyboard, String name, int[] axes, int... keys) {
        InputDevice.Builder builder = new InputDevice.Builder().setId(id).setControllerNumber(controller)
                .setName(name).setKeyboardType(keyboard).setSources(InputDevice.SOURCE_JOYSTICK);
        for (int axis : axes) {
            builder.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.1f, 0, 0);
        }
        InputDevice device = builder.build();
        input.addInputDevice(device);
        input.addInputDeviceKeys(id, keys);
        return device;
    }

    /** A pointer's coordinates from axis/value pairs. */
    private static PointerCoords at(float... axisValues) {
        PointerCoords coords = new PointerCoords();
        for (int i = 0; i < axisValues.length; i += 2) {
            coords.setAxisValue((int) axisValues[i], axisValues[i + 1]);
        }
        return coords;
    }

    /** An event at time 5 whose pointers have ids 3, 4, ... (Robolectric gives events no device of their own). */
    private static MotionEvent motion(int action, InputDevice device, int source, PointerCoords... pointers) {
        PointerProperties[] properties = new PointerProperties[pointers.length];
        for (int i = 0; i < pointers.length; i++) {
            properties[i] = new PointerProperties();
            properties[i].id = i + 3;
        }
        MotionEvent event = MotionEvent.obtain(0, 5, action, pointers.length, properties, pointers, 0, 0, 1, 1, 0, 0, source, 0);
        shadowOf(event).setDevice(device);
        return event;
    }

    private static List<String> calls() throws Exception {
        List<String> calls = new ArrayList<>();
        for (String line : TestSupport.engineCalls()) {
            calls.add(line.substring(line.indexOf('_') + 1));
        }
        TestSupport.clearEngineLog();
        return calls;
    }

    @Test
    public void touchesKeysJoystickAndMouseReachTheEngine() throws Exception {
        int screen = InputDevice.SOURCE_TOUCHSCREEN;
        PointerCoords a = at(0, 10, 1, 20), b = at(0, 30, 1, 40);
        game.onTouchEvent(motion(MotionEvent.ACTION_DOWN, null, screen, a));
        game.onTouchEvent(motion(MotionEvent.ACTION_POINTER_DOWN | 0x100, null, screen, a, b));
        game.onTouchEvent(motion(MotionEvent.ACTION_MOVE, null, screen, a, b));
        game.onTouchEvent(motion(MotionEvent.ACTION_POINTER_UP | 0x100, null, screen, a, b));
        assertEquals(List.of("InputEvent 0 10 20 3 5", "InputEvent 0 30 40 4 5", "InputEvent 2 10 20 3 5",
                "InputEvent 2 30 40 4 5", "InputEvent 1 30 40 4 5"), calls());

        InputDevice pad = device(5, 1, InputDevice.KEYBOARD_TYPE_NONE, "Pad", PAD_AXES);
        for (int code : new int[] { KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_SEARCH, KeyEvent.KEYCODE_VOLUME_UP,
                KeyEvent.KEYCODE_BUTTON_A }) {
            KeyEvent down = new KeyEvent(0, 7, KeyEvent.ACTION_DOWN, code, 0), up = KeyEvent.changeAction(down, 1);
            shadowOf(down).setDevice(pad);
            shadowOf(up).setDevice(pad);
            assertEquals(code != KeyEvent.KEYCODE_VOLUME_UP, game.onKeyDown(code, down));
            assertEquals(code != KeyEvent.KEYCODE_VOLUME_UP, game.onKeyUp(code, up));
        }
        assertEquals(List.of("KeyEvent 1 0 96 0 7", "KeyEvent 1 1 96 0 7"), calls());

        int stick = InputDevice.SOURCE_JOYSTICK;
        game.onGenericMotionEvent(motion(MotionEvent.ACTION_MOVE, pad, stick, at(0, 0.05f, 1, -0.3f, 11, 0.5f,
                14, 0.09f, 15, 1, 16, 0, 17, 0.4f, 18, 0.8f, 22, 0.7f, 23, 0.2f)));
        InputDevice wheel = device(6, 2, InputDevice.KEYBOARD_TYPE_NONE, "Wheel", new int[] { 0, 22 });
        game.onGenericMotionEvent(motion(MotionEvent.ACTION_MOVE, wheel, stick, at(0, 0.05f, 11, 0.009f, 14, 0.02f,
                17, 0.4f, 18, 0.8f, 22, 0.7f, 23, 0.2f)));
        assertEquals(List.of("MotionEvent 1 2 1.00 0.00 0.00 -0.30 0.50 0.00 0.40 0.80 3 5",
                "MotionEvent 2 2 0.00 0.00 0.00 0.00 0.00 0.02 0.20 0.70 3 5"), calls());

        game.JavaCallback_SetMouseCursor(true);
        InputDevice mouse = device(9, 0, InputDevice.KEYBOARD_TYPE_NONE, "Mouse", new int[0]);
        assertFalse(game.onGenericMotionEvent(motion(MotionEvent.ACTION_HOVER_MOVE, mouse, InputDevice.SOURCE_MOUSE, a)));
        assertTrue(calls().isEmpty());
    }

    @Test
    public void devicesAreReportedAndGamepadsQueried() throws Exception {
        assertFalse(game.JavaCallback_HaveAllGamepadsStartButton());
        assertFalse(game.JavaCallback_IsHardwareKeyboardConnected());
        device(5, 1, InputDevice.KEYBOARD_TYPE_NONE, "Pad", PAD_AXES, PAD_KEYS);
        input.addInputDeviceKeys(5, new int[] { KeyEvent.KEYCODE_BUTTON_START });
        device(6, 2, InputDevice.KEYBOARD_TYPE_NONE, "NVIDIA Controller", PAD_AXES, PAD_KEYS);
        device(7, 0, InputDevice.KEYBOARD_TYPE_ALPHABETIC, "Keyboard", new int[0]);
        game.onInputDeviceAdded(5);
        game.onInputDeviceAdded(6);
        game.onInputDeviceAdded(7);
        assertEquals(List.of("DeviceEvent 1 4 1", "DeviceEvent 2 5 1", "DeviceEvent 0 2 1"), calls());
        assertTrue(game.JavaCallback_IsHardwareKeyboardConnected());
        assertTrue(game.JavaCallback_IsGamepadConnected(2));
        assertFalse(game.JavaCallback_IsGamepadConnected(3));
        assertTrue(game.JavaCallback_HasGamepadStartButton(1));
        assertFalse(game.JavaCallback_HasGamepadStartButton(2));
        assertFalse(game.JavaCallback_HaveAllGamepadsStartButton());

        game.onInputDeviceRemoved(6);
        game.onInputDeviceRemoved(8);
        game.onInputDeviceChanged(5);
        game.JavaCallback_RefreshGamepadsStatus();
        assertEquals(List.of("DeviceEvent 2 5 0", "DeviceEvent 1 4 0", "DeviceEvent 1 4 1", "DeviceEvent 1 4 1"), calls());
        assertFalse(game.JavaCallback_IsGamepadConnected(2));
        assertTrue(game.JavaCallback_HaveAllGamepadsStartButton());
    }
}
