package com.zenmetor.ubiquitous.appliance;

import com.zenmetor.ubiquitous.config.UbiquitousConfiguration;

public interface ConfigListener {
	void onConfigChanged(UbiquitousConfiguration config);
}
