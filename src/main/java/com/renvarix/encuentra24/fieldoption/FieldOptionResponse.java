/*
 * Collects the choices parsed by FieldOptionParser in insertion order. addChoice drops nulls, and
 * getChoices returns the held list itself, not a copy.
 */
package com.renvarix.encuentra24.fieldoption;

import com.renvarix.encuentra24.model.AdFieldChoice;
import com.renvarix.encuentra24.net.client.ServiceResponse;

import java.util.ArrayList;

public class FieldOptionResponse extends ServiceResponse {
    /**
     * The list is created once and never replaced, so it is never null, even when no choice was
     * added.
     */
    private final ArrayList<AdFieldChoice> choices = new ArrayList<>();

    public FieldOptionResponse() {
        super();
    }

    public void addChoice(AdFieldChoice choice) {
        if (choice != null) {
            choices.add(choice);
        }
    }

    public ArrayList<AdFieldChoice> getChoices() {
        return choices;
    }
}
