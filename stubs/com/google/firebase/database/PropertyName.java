/*
 * Stand-in for com.google.firebase.database.PropertyName (Firebase Realtime Database SDK, not
 * served here): the key under which a model field is stored, read by the stand-in's mapping.
 */
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface PropertyName {
    String value();
}
