/*
 * Callback that receives the key and object of an expired TimeoutControlor entry.
 */
package com.torrelio.youtu.common;

public interface TimeoutInterface {
	void onTimeout(String key, Object object);
}
