package com.melritor.novinasia;

/**
 * How the screens play their tracks: streamed through AudioService.
 */
public enum PlayerType
{
	STREAM
}
