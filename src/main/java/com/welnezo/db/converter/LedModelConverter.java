/*
 * Room type converter that turns a list of LedModel entities into one JSON string with Gson and
 * parses it back using the full generic list type. Because it is a provided converter, an instance
 * must be passed to the database builder.
 */
package com.welnezo.db.converter;

import androidx.room.ProvidedTypeConverter;
import androidx.room.TypeConverter;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.welnezo.db.entity.LedModel;

import java.lang.reflect.Type;
import java.util.List;

/**
 * database converter for list of LedModel objects to json string
 */
@ProvidedTypeConverter
public class LedModelConverter
{
    private final Gson mGSon = new Gson();

    @TypeConverter
    public String objectToString(List<LedModel> modelList)
    {
        return mGSon.toJson(modelList);
    }

    @TypeConverter
    public List<LedModel> stringToObject(String json)
    {
        // Without the generic element type captured here, Gson could not tell which class to build
        // for each list entry.
        final Type type = new TypeToken<List<LedModel>>(){}.getType();
        return mGSon.fromJson(json, type);
    }
}
