/*
 * An immutable holder of one station's logo as an Android resource id, set at construction and
 * only read after that.
 */
package com.sollavo.core.models;

/** What the app knows of a station beside its name: the resource id of its logo. */
public class StationInfoModel {
    private final int _logoResourceId;

    public StationInfoModel(int logoResourceId) {
        _logoResourceId = logoResourceId;
    }

    public int getLogoResourceId() {
        return _logoResourceId;
    }
}
