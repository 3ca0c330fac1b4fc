/*
 * A process-wide singleton holding the picked show and station. PlaybackService reads the show on
 * each play to set the live flag, and the show's texts and image feed the Cast media metadata.
 */
package com.sollavo.core.clients;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.StationInfoModel;

/** Holds what the app has picked: the current show and the current station. */
public class SollavoDataStore {
    private static final SollavoDataStore _instance = new SollavoDataStore();

    private ShowModel _currentShow;
    private String _currentStationName;
    private StationInfoModel _currentStationInfo;

    public static SollavoDataStore getInstance() {
        return _instance;
    }

    public ShowModel getCurrentShow() {
        return _currentShow;
    }

    /**
     * The store keeps the passed model as it is. Null clears the pick, which PlaybackService.play
     * then treats as not live.
     */
    public void setCurrentShow(ShowModel show) {
        _currentShow = show;
    }

    public String getCurrentStationName() {
        return _currentStationName;
    }

    public StationInfoModel getCurrentStationInfo() {
        return _currentStationInfo;
    }
}
