/*
 * Maps a channel type to one lazily created instance that is reused, so banner state held in that
 * instance lasts across calls.
 */
package com.games.gp.sdks.ad.channel;

import com.games.gp.sdks.ad.channel.mobigame.MobiGame;

public class ChannelManager {
	private static MobiGame mMobiGame = null;

	public static BaseChannel GetChannel(ChannelType type) {
		switch (type) {
		case MobiGame:
			if (mMobiGame == null)
				mMobiGame = new MobiGame();
			return mMobiGame;
		}
		return null;
	}
}
