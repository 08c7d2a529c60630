package org.fenvedor.android;

import android.view.View;

/**
 * Stand-in for the native game runtime, which is not part of this project. It only keeps what
 * GameActivity hands it and draws nothing.
 */
final class PoketicGameRuntime {
	final View screen;
	volatile GameActivity.PreparedRuntime online;

	PoketicGameRuntime(View screen) {
		this.screen = screen;
	}

	void startOnline(GameActivity.PreparedRuntime prepared) {
		online = prepared;
	}
}
