/*
 * Plays one music track in slot 0, loaded on a background thread, and short effects in the
 * rotating slots 1 to 19, loaded on the caller's thread. Sound id n plays raw resource R.raw.s0 +
 * n and is accepted only if init gave it a non-negative entry in soundIds. The static busy flag
 * drops music requests while a load is pending, and pause sets stopped, which blocks all playback
 * until resume reloads the last track. While enabled is false, the play calls, pause, resume and
 * stopAll do nothing.
 */
package app.draw;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.dalrevan.NabisWarCN.R;

public class SoundPlayer {
	private boolean stopped = false;
	Context context;
	private MediaPlayer players[] = new MediaPlayer[20];
	private byte states[] = new byte[20];
	/**
	 * Only the sign of an entry is checked, and the id itself picks the resource; ids 100 and
	 * above are always rejected.
	 */
	private int soundIds[] = new int[100];
	private boolean enabled = true;
	private int nextSlot = 1;
	private int currentSound;
	private boolean looping;
	static int busy;

	public SoundPlayer() {
	}

	/**
	 * Releases every existing player and copies sounds into soundIds, filling the rest with -1;
	 * entries past 100 are ignored.
	 */
	public void init(Context context, int []sounds) {
		this.stopped = false;
		this.context = context;
		this.currentSound = -1;
		this.looping = false;
		this.nextSlot = 1;
		try {
			for (int i = 0; i < this.players.length; i++) {
				if (this.players[i] != null) {
					this.players[i].stop();
					this.players[i].release();
					this.players[i] = null;
					this.states[i] = 0;
				}
			}
			for (int i = 0; i < this.soundIds.length; i++) {
				this.soundIds[i] = -1;
				if (i < sounds.length)
					this.soundIds[i] = sounds[i];
			}
		} catch (Exception e) {
		}
	}

	public void pause() {
		if (!this.enabled)
			return;
		this.stopped = true;
		this.stopAll();
	}

	public void play(int soundId, boolean looping) {
		playInternal(soundId, looping, false);
	}

	public void playInternal(final int soundId, final boolean looping, boolean force) {
		if (this.stopped)
			return;
		if (!this.enabled || soundId < 0 || soundId >= this.soundIds.length || this.soundIds[soundId] < 0)
			return;
		this.looping = looping;
		try {
			// Without force, the same track that is already playing is left alone; if this check
			// throws, slot 0 and busy are cleared.
			if (!force && this.currentSound == soundId && this.players[0] != null && this.players[0].isPlaying())
				return;
		} catch (Exception e) {
			busy = 0;
			this.players[0] = null;
		}
		// A request that arrives while a load is pending is dropped, not queued.
		if (busy > 0)
			return;
		// busy stays 1 until the player is prepared and started or the load fails.
		busy = 1;
		this.currentSound = soundId;
		new Thread() {
			public void run() {
				try {
					// The old player is taken out of slot 0 before it is stopped, so a stop running
					// at the same time never stops, releases or clears the same player or the new one.
					MediaPlayer previous;
					synchronized (SoundPlayer.this) {
						previous = SoundPlayer.this.players[0];
						SoundPlayer.this.players[0] = null;
					}
					if (previous != null) {
						previous.stop();
						Thread.sleep(50);
						previous.release();
					}
					SoundPlayer.this.players[0] = new MediaPlayer();
					if (SoundPlayer.this.players[0] == null) {
						busy = 0;
						return;
					}
					// raw sound resources are numbered consecutively from this id
					AssetFileDescriptor afd = SoundPlayer.this.context.getResources().openRawResourceFd(
							R.raw.s0 + SoundPlayer.this.currentSound);
					if (afd == null) {
						busy = 0;
						return;
					}
					SoundPlayer.this.players[0].reset();
					SoundPlayer.this.players[0].setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
							afd.getLength());
					afd.close();
					if (SoundPlayer.this.looping)
						SoundPlayer.this.players[0].setLooping(true);
					SoundPlayer.this.players[0]
							.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
								public void onPrepared(MediaPlayer player) {
									try {
										if (SoundPlayer.this.players[0] != null)
											SoundPlayer.this.players[0].start();
										busy = 0;
									} catch (Exception e) {
										busy = 0;
									}
								}
							});
					SoundPlayer.this.players[0].prepareAsync();
				} catch (Exception e) {
					busy = 0;
					SoundPlayer.this.players[0] = null;
				}
			}
		}.start();
	}

	/**
	 * prepare runs synchronously, so this blocks the caller. The returned slot, or -1 on failure,
	 * is reused after 19 more effects, which releases whatever still plays there.
	 */
	public int playEffect(int soundId) {
		int slot = -1;
		if (this.stopped)
			return -1;
		if (!this.enabled || soundId < 0 || soundId >= this.soundIds.length || this.soundIds[soundId] < 0)
			return -1;
		try {
			if (this.players[this.nextSlot] != null) {
				this.players[this.nextSlot].release();
				this.players[this.nextSlot] = null;
			}
			this.players[this.nextSlot] = new MediaPlayer();
			final AssetFileDescriptor afd = this.context.getResources().openRawResourceFd(
					soundId + R.raw.s0);
			this.players[this.nextSlot].setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
					afd.getLength());
			this.players[this.nextSlot].prepare();
			this.players[this.nextSlot].start();
			afd.close();
			slot = this.nextSlot;
			this.nextSlot++;
			if (this.nextSlot >= this.players.length)
				this.nextSlot = 1;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return slot;
	}

	public int playSoundEffect(int soundId) {
		return this.playEffect(soundId);
	}

	public void resume() {
		if (!this.enabled)
			return;
		this.stopped = false;
		try {
			// force restarts the last track from the beginning even if it is still current; with
			// no track played yet, currentSound -1 is rejected.
			this.playInternal(this.currentSound, this.looping,true);
		} catch (Exception e) {
		}
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Also clears busy, so the next play can start a load at once.
	 */
	public void stopAll() {
		if (!this.enabled)
			return;
		// The player is taken out of slot 0 on the caller's thread, so a play or resume that
		// follows at once loads a new player that this stop does not touch.
		final MediaPlayer player;
		synchronized (this) {
			player = this.players[0];
			this.players[0] = null;
			busy = 0;
		}
		new Thread() {
			public void run() {
				try {
					if (player != null) {
						player.stop();
						Thread.sleep(50);
						player.release();
					}
				} catch (Exception e) {
				}
			}
		}.start();
	}
}
