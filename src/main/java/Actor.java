/**
 * A unit model and its state: the sequences that loadActorModel reads, the step being shown, and
 * for units on the map their position, flags, hit points and battle counters.
 */
public final class Actor {

	public int x;
	public int y;
	public byte direction;
	/**
	 * 0x20 flinch, 0x40 hit, 0x100 risen, 0x200 crouched, 0x1000 scene target, 0x2000 falling,
	 * 0x4000 enemy, 0x8000 dead.
	 */
	public int flags;
	public int hp;
	public int snipeHp;
	public byte zone;
	public int timer;
	public int steps;
	public int target;
	/**
	 * An inactive unit is not drawn.
	 */
	public boolean active = true;
	public int action;
	public int sequence;
	public short frame;
	public short frameTick;
	private short[][] sequences;
	private short[][] sequenceInfo;
	private byte[][] frames;
	private short[][] frameInfo;
	private short[][] rects;

	public final void setModel(short[][] sequences, short[][] sequenceInfo, byte[][] frames, short[][] frameInfo, short[][] rects) {
		this.sequences = sequences;
		this.sequenceInfo = sequenceInfo;
		this.frames = frames;
		this.frameInfo = frameInfo;
		this.rects = rects;
	}

	public final void copyFrom(Actor model) {
		setModel(model.sequences, model.sequenceInfo, model.frames, model.frameInfo, model.rects);
	}

	public final void init(int x, int y, boolean active, int hp, byte zone) {
		setPosition(x, y);
		this.active = active;
		this.hp = hp;
		snipeHp = hp;
		this.zone = zone;
		flags = 0;
		timer = 0;
		steps = 0;
		target = -2;
		direction = 0;
		action = 0;
		sequence = 0;
		frame = 0;
		frameTick = 0;
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final void setFlag(int flag) {
		flags |= flag;
	}

	public final void clearFlag(int flag) {
		flags &= ~flag;
	}

	public final void damage(int amount) {
		hp -= amount;
	}

	public final void damageSnipe(int amount) {
		snipeHp -= amount;
	}

	/**
	 * Only 0x8000 ends a unit's life. A falling unit still counts as alive, so updateUnits plays
	 * its fall and sets 0x8000 at the fall's end; the sniper's body shot therefore counts its kill
	 * by snipeHp.
	 */
	public final boolean isAlive() {
		return (flags & 0x8000) == 0;
	}

	public final boolean isEnemy() {
		return (flags & 0x4000) != 0;
	}

	public final boolean isAlly() {
		return !isEnemy();
	}

	/**
	 * Switches to sequence id from its first step. Asked again for the sequence it shows, it
	 * advances one tick when loop is set, wrapping at the end, and holds otherwise.
	 */
	public final void setAction(int id, boolean loop) {
		action = id;
		if (id != sequence) {
			sequence = id;
			frame = 0;
			frameTick = 0;
		} else if (loop) {
			advance(true);
		}
	}

	/**
	 * Moves to (px, py) and plays sequence seq, as setAction does.
	 */
	public final void playAt(int px, int py, int seq, boolean loop) {
		setPosition(px, py);
		setAction(seq, loop);
	}

	/**
	 * The unit waits: its sequence plays on once and holds on its last step.
	 */
	public final void idle() {
		advance(false);
	}

	/**
	 * The unit fires: its sequence starts again.
	 */
	public final void shoot() {
		frame = 0;
		frameTick = 0;
	}

	private void advance(boolean wrap) {
		if (isSequenceEnd()) {
			if (wrap) {
				frame = 0;
				frameTick = 0;
			}
			return;
		}
		// A step's fifth value is how many ticks it shows.
		if (++frameTick >= sequences[sequence][frame * 5 + 4]) {
			frameTick = 0;
			frame++;
		}
	}

	/**
	 * True on the last tick of the sequence's last step.
	 */
	public final boolean isSequenceEnd() {
		int last = sequenceInfo[sequence][0] - 1;
		return frame >= last && frameTick >= sequences[sequence][last * 5 + 4] - 1;
	}

	/**
	 * True once the sequence shows its last step.
	 */
	public final boolean isActionEnd() {
		return frame >= sequenceInfo[sequence][0] - 1;
	}

	/**
	 * True when sequence id is shown and has reached its end.
	 */
	public final boolean isActionDone(int id) {
		return sequence == id && isSequenceEnd();
	}

	/**
	 * Paints the current step at the position less the camera (camX, camY). A step mirrors its
	 * parts by its transform, whose bits 2 and 1 flip across the vertical and horizontal axes.
	 */
	public final void draw(int camX, int camY) {
		if (!active || sequences == null) {
			return;
		}
		short[] step = sequences[sequence];
		int s = frame * 5;
		int transform = step[s + 3];
		byte[] parts = frames[step[s + 2]];
		for (int p = 0; p < frameInfo[step[s + 2]][0] * 6; p += 6) {
			short[] rect = rects[parts[p + 2]];
			int px = parts[p + 4];
			int py = parts[p + 5];
			if ((transform & 2) != 0) {
				px = -px - rect[2];
			}
			if ((transform & 1) != 0) {
				py = -py - rect[3];
			}
			GameView.drawRegion(GameView.imgCache[parts[p + 1]], rect[0], rect[1], rect[2], rect[3], x - camX + step[s] + px, y - camY + step[s + 1] + py, parts[p + 3] ^ transform);
		}
	}
}
