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
        // Must run before decodeString below, which reads encodedBytes and would throw on a null
        // table.
        initEncodedBytes();
        // ViewState.EMPTY is still null while this line runs, so EMPTY's parent is null.
        EMPTY = new ViewState<>(null, null, decodeString(0, 5, 123), Collections.emptyList(), ViewState.EMPTY);
    }

    /**
     * Actions run in list order, all receiving the same state and event.
     */
    public final void dispatch(ViewEvent viewEvent) {
        for (ViewAction<ModelType, StateType> viewAction : this.actions) {
            viewAction.apply(this, viewEvent);
        }
    }

    public ViewState(ViewStateBuilder<ModelType, StateType> viewState) {
        // A null action list becomes an empty one so dispatch can iterate it; the five-argument
        // constructor does no such check.
        this(viewState.model(), viewState.state(), viewState.name(), viewState.actions() == null ? Collections.emptyList() : viewState.actions(), viewState.parent());
    }

    public ViewState(ModelType modeltype, StateType statetype, String s, List<ViewAction<ModelType, StateType>> list, ViewState viewstate) {
        this.model = modeltype;
        this.state = statetype;
        this.name = s;
        this.parent = viewstate;
        this.actions = list;
    }

    public static <ModelType, StateType> ViewStateBuilder<ModelType, StateType> builder(ModelType ModelType, StateType StateType, String name) {
        return new ViewStateBuilder<>(ModelType, StateType, name);
    }

    // Decodes a slice of the encoded byte table into a string.
    public static String decodeString(int start, int length, int offset) {
        byte[] bytes = Arrays.copyOfRange(encodedBytes, start, start + length);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) ((bytes[i] - offset) - 113);
        }
        return new String(bytes);
    }

    public static void initEncodedBytes() {
        encodedBytes = new byte[]{81, 89, 92, 96, 101};
    }
}
