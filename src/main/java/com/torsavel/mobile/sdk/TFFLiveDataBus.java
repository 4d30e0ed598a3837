package com.torsavel.mobile.sdk;

import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;
import java.util.Map;

/**
 * Events of the SDK by name ("MSG_DEV_DISCONNECTED", "MIRROR_STATUS_CHANGE", ...): each name has
 * one LiveData; senders setValue (main thread) or postValue, screens observe it.
 */
public class TFFLiveDataBus {
    private static final TFFLiveDataBus instance = new TFFLiveDataBus();
    private final Map<String, MutableLiveData<Object>> bus = new HashMap<>();

    public static TFFLiveDataBus getInstance() {
        return instance;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> MutableLiveData<T> with(String key, Class<T> type) {
        MutableLiveData<Object> data = bus.get(key);
        if (data == null) {
            data = new MutableLiveData<>();
            bus.put(key, data);
        }
        return (MutableLiveData<T>) (MutableLiveData<?>) data;
    }
}
