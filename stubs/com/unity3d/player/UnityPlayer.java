/*
 * Stand-in for the Unity engine's UnityPlayer, not Unity itself: the SDK calls UnitySendMessage to
 * hand results to the game's C# scripts. Here each call is recorded in messages and printed.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
	/** Each call as "gameObject.method(message)", oldest first. */
	public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

	public static void UnitySendMessage(String gameObject, String method, String message) {
		String call = gameObject + "." + method + "(" + message + ")";
		messages.add(call);
		System.out.println("UnitySendMessage " + call);
	}
}
