package com.renvarix.encuentra24.model;

import java.util.Objects;

/**
 * A push notification kept to be shown later as a banner: its title, body and the deep link it
 * opens. Two actions with the same three values are equal.
 */
public class NotificationAction {

    private String title;
    private String body;
    private String clickAction;

    public NotificationAction(String title, String body, String clickAction) {
        this.title = title;
        this.body = body;
        this.clickAction = clickAction;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getClickAction() {
        return clickAction;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NotificationAction)) return false;
        NotificationAction that = (NotificationAction) o;
        return Objects.equals(title, that.title) && Objects.equals(body, that.body)
                && Objects.equals(clickAction, that.clickAction);
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, body, clickAction);
    }
}
