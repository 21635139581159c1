package com.calmetra.wmc.notifications;

/**
 * Subscriber told by JoynService when its notification callbacks are to be registered or
 * released.
 */
public interface INotificationEvents {

    void onSubscribeEvent();

    void onUnsubscribeEvent();
}
