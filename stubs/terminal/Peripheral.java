/*
 * Part of the stand-in for the handheld terminal (see Terminal.java): not the real device.
 */
package terminal;

/**
 * One unit of the terminal. Each answers its own frames on the shared link, so adding a unit is
 * adding a Peripheral to Terminal's list.
 */
public interface Peripheral {

	/**
	 * Looks at the bytes the host has sent and no unit has taken yet, data[0] to data[length - 1].
	 * Returns -1 when they do not start a frame of this unit, 0 when its frame is not whole yet,
	 * or else the length of the frame it has taken and answered through terminal.send.
	 */
	int take(byte[] data, int length, Terminal terminal);
}
