/*
 * Registers a NotificationGridListener as a Spring bean named notificationGridListener, so Spring
 * fills its autowired service factory.
 */
package com.valtarex.mtp.plugin.notification.config;

import com.valtarex.mtp.plugin.notification.handlers.NotificationGridListener;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class PluginConfiguration {

	@Bean(name = "notificationGridListener")
	public NotificationGridListener getNotificationGridListener() {
		return new NotificationGridListener();
	}
}
