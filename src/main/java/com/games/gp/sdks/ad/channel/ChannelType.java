/*
 * Ad channel names; server rules must spell them exactly for valueOf to accept them.
 */
package com.games.gp.sdks.ad.channel;

/**
 * 广告渠道
 */
public enum ChannelType {
	MobiGame
}
