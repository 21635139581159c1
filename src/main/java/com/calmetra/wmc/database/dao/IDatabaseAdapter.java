package com.calmetra.wmc.database.dao;

import android.database.Cursor;

import java.util.List;

/**
 * Operations of a table adapter on the application's database. Each may throw
 * IllegalStateException when the database can't be used.
 */
public interface IDatabaseAdapter {

    void create(Object obj) throws IllegalStateException;

    Object read(int id) throws IllegalStateException;

    List<?> readAll() throws IllegalStateException;

    void update(Object obj) throws IllegalStateException;

    boolean delete(Object obj) throws IllegalStateException;

    int count() throws IllegalStateException;

    int deleteAll() throws IllegalStateException;

    Object cursorToObject(Cursor cursor);
}
