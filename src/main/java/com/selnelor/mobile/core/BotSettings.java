/*
 * Two mutable fields shared by reference: globalBotEnabled starts on, and goldMode starts at
 * CUSTOM.
 */
package com.selnelor.mobile.core;

/** Read by the bot on every tick and by the Hesaplar section on every render. */
public final class BotSettings {
    public boolean globalBotEnabled = true;
    public GoldSpeedMode goldMode = GoldSpeedMode.CUSTOM;
}
