/*
 * Holds a Game reference and ignores every dialog button click, since onClick is empty.
 */
package com.lanveria.enginejnqp.vivo;

import android.content.DialogInterface;

class GameDialogClickListener implements DialogInterface.OnClickListener {
	final Game game;

	GameDialogClickListener(Game game) {
		this.game = game;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
