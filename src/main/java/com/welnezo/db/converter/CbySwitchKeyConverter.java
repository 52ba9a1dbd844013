/*
 * Room type converter that stores a list of switch keys as one JSON text column using Gson, and
 * rebuilds the list from that text. Because it is a provided converter, the database builder must
 * be given an instance of it.
 */
package com.welnezo.db.converter;

import androidx.annotation.NonNull;
import androidx.room.ProvidedTypeConverter;
import androidx.room.TypeConverter;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.welnezo.db.entity.CbySwitchKey;

import java.lang.reflect.Type;
import java.util.List;

@ProvidedTypeConverter
public class CbySwitchKeyConverter {

    @NonNull
    private final Gson gson = new Gson();

    @TypeConverter
    public String objectToString(List<CbySwitchKey> keyList) {
        return gson.toJson(keyList);
    }

    @TypeConverter
    public List<CbySwitchKey> stringToObject(String json) {
        // The anonymous TypeToken subclass keeps the element type, so Gson builds CbySwitchKey
        // objects rather than generic maps.
        final Type type = new TypeToken<List<CbySwitchKey>>() {}.getType();
        return gson.fromJson(json, type);
    }
}
