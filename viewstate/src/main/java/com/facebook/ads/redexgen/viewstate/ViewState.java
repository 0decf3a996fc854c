/*
 * Holds one view's model, state, name, optional parent and list of actions, and dispatch hands
 * each event to every action in list order together with this state. Instances come from the
 * direct constructor or from a builder. A static byte table, filled before EMPTY is built,
 * supplies names through decodeString.
 */
package com.facebook.ads.redexgen.viewstate;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ViewState<ModelType, StateType> {
    public static byte[] encodedBytes;
    public static final ViewState EMPTY;
    public final List<ViewAction<ModelType, StateType>> actions;
    public final ModelType model;
    public final String name;
    public final ViewState parent;
    public final StateType state;

    static {
        initEncodedBytes();
        // EMPTY is still null while its own initializer runs, so the shared empty state gets a
        // null parent; the table must be filled first because decodeString reads it.
        EMPTY = new ViewState<>(null, null, decodeString(0, 5, 123), Collections.emptyList(), ViewState.EMPTY);
    }

    public final void dispatch(ViewEvent viewEvent) {
        for (ViewAction<ModelType, StateType> viewAction : this.actions) {
            viewAction.apply(this, viewEvent);
        }
    }

    public ViewState(ViewStateBuilder<ModelType, StateType> builder) {
        // A null builder action list becomes an empty list, so dispatch needs no null check.
        this(builder.model(), builder.state(), builder.name(), builder.actions() == null ? Collections.emptyList() : builder.actions(), builder.parent());
    }

    public ViewState(ModelType model, StateType state, String name, List<ViewAction<ModelType, StateType>> actions, ViewState parent) {
        this.model = model;
        this.state = state;
        this.name = name;
        this.parent = parent;
        this.actions = actions;
    }

    public static <ModelType, StateType> ViewStateBuilder<ModelType, StateType> builder(ModelType model, StateType state, String name) {
        return new ViewStateBuilder<>(model, state, name);
    }

    // Decodes a slice of the encoded byte table into a string.
    public static String decodeString(int start, int length, int offset) {
        byte[] bytes = Arrays.copyOfRange(encodedBytes, start, start + length);
        for (int i = 0; i < bytes.length; i++) {
            // Each byte drops by offset plus 113 and wraps to a byte, so a stored 0 with offset 0
            // becomes -113.
            bytes[i] = (byte) ((bytes[i] - offset) - 113);
        }
        // The bytes are read with the platform default charset.
        return new String(bytes);
    }

    public static void initEncodedBytes() {
        encodedBytes = new byte[]{81, 89, 92, 96, 101};
    }
}
