/*
 * Wraps one sound slot's Player. load makes the player once from the slot's source index, and
 * start sets the volume and plays it. stop and play hold the sound and start it again, and update
 * follows the channel volume each frame. These calls share the bound and paused flags and the
 * level last sent to the VolumeControl. The player stays null until load succeeds, and stop and
 * update check for that.
 */
package com.solsaria.piup;

import app.audio.Player;
import app.audio.PlayerManager;
import app.audio.control.VolumeControl;

/**
 * Plays the sound of one slot through app.audio. The queue (playSoundOp, stopSoundOp, evictSound)
 * binds it with start and frees it with release; setChannelOn stops it with stop(false) and
 * starts it again from the top with play(), since a Player has no pause.
 */
final class AnimSlot {
    private final Sprite sprite;
    private Player player;
    private boolean bound;
    private boolean paused;
    private int position;
    /**
     * Starts at -1 so that the first update sends the volume even when it works out to 0.
     */
    private int level = -1;

    AnimSlot(Sprite sprite) {
        this.sprite = sprite;
    }

    Sprite getSprite() {
        return sprite;
    }

    int getSlotPriority() {
        return sprite.getPriority();
    }

    int getPlayPosition() {
        return position;
    }

    // Whether the slot holds a sound (playing, paused or played out); every caller passes true.
    boolean isBound(boolean any) {
        return bound;
    }

    // Makes the player of raw resource au<n> once; state 1 when made, 2 when not.
    boolean load() {
        // State 2 is never retried: a slot whose player failed once stays silent, and load keeps
        // returning false.
        if (player == null && sprite.state != 2) {
            try {
                player = PlayerManager.create("au" + sprite.getSourceIndex() + ".mid");
                // Looping slots get -1, which repeats without end; the others get 1.
                player.setRepeat(sprite.isLooping() ? -1 : 1);
                sprite.state = 1;
            } catch (Exception e) {
                sprite.state = 2;
            }
        }
        return player != null;
    }

    // Starts the sound; fade is not used, position is kept for a re-queue after an eviction.
    boolean start(int fade, int position) {
        if (!load()) {
            return false;
        }
        // The volume is set before play, so the sound never starts at a stale level.
        update();
        player.markPending();
        player.play();
        this.position = position;
        bound = true;
        paused = false;
        return true;
    }

    void setPosition(int fade, int position) {
        this.position = position;
    }

    // Stops the sound and frees the slot; fade is not used.
    void release(int fade) {
        stop(true);
    }

    // Stops the sound; with release the slot is freed, else a sound still playing is kept to start again.
    void stop(boolean release) {
        // Only a stop that does not release and finds the player in state 400 marks the slot
        // paused, and play() restarts only such a slot.
        paused = !release && player != null && player.getState() == 400;
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
        }
        // A release clears bound; a plain stop leaves it as it was, so a slot that was never bound
        // stays unbound.
        bound = bound && !release;
    }

    void play() {
        // A slot that was released, or never started, does nothing here.
        if (bound && paused) {
            paused = false;
            player.markPending();
            player.play();
        }
    }

    // Once a frame: follows the channel volume. A sound played to its end stays bound until the
    // queue frees it.
    void update() {
        if (player == null) {
            return;
        }
        // Levels 0..4 of the channel scale the slot's own volume.
        int v = sprite.volume * GameCanvas.channelVolume[sprite.getChannel()] / 4;
        // The control is touched only when the level changes, not on every frame.
        if (v != level) {
            ((VolumeControl) player.getControl("VolumeControl")).setVolume(v);
            level = v;
        }
    }
}
