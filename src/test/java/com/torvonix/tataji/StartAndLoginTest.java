package com.torvonix.tataji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torvonix.tataji.chatting.ChatActivity;
import com.torvonix.tataji.common.SQLiteDB;
import com.torvonix.tataji.common.Session;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartAndLoginTest extends RobolectricBase {

    @Test
    public void startWithoutSavedLoginOpensLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        next(splash, LoginActivity.class);
    }

    @Test
    public void loginWithFriendAndSwitchOnOpensChat() {
        login("child.user@mail.example", "secret1", ChatActivity.class);
        assertEquals("ANDROIDfriend-player", Session.children.getPushId());
        assertEquals("friend-1", Session.children.getAppjiId());
        assertEquals("Appaji", Session.children.getAppjiName());
        String[] saved = new SQLiteDB(RuntimeEnvironment.getApplication()).getUser();
        assertEquals("child.user@mail.example", saved[0]);
        assertEquals("secret1", saved[1]);
    }
}
