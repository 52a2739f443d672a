/*
 * Defines the location store: reading records (optionally locking them), unlocking, saving a
 * TSLocation or JSON, pruning by age in minutes, deleting, clearing, counting and closing.
 */
package com.dorbefen.locationmanager.data;

import com.dorbefen.locationmanager.location.TSLocation;

import java.util.List;

import org.json.JSONObject;

/**
 * The location store.
 */
public interface LocationDAO {
    List<LocationModel> all();
    List<LocationModel> allWithLocking(Integer maxRecords);
    LocationModel first();
    boolean unlock(LocationModel record);
    boolean unlock(List<LocationModel> records);
    boolean unlock();
    boolean persist(TSLocation location);
    String persist(JSONObject jsonLocation);
    void prune(int minutes);
    boolean destroy(LocationModel record);
    void destroyAll(List<LocationModel> records);
    boolean clear();
    int count();
    void close();
}
