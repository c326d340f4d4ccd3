/**
 * Holds one menu setting: its slot, label, display mode, an integer value within a range, and up
 * to three option labels. setMode fixes the range to 0 to 1 for on/off and choice modes without
 * adjusting the value. setRange clamps it, so setRange(1, 5) turns 0 into 1 and 9 into 5.
 */
public class ValueOption {
	int slot;
	int mode;
	int value;
	int minValue;
	int maxValue;
	String label;
	int optionCount;
	String[] options;

	public ValueOption(int slot, String label) {
		this.slot = slot;
		this.label = label;
		this.mode = 0;
		this.optionCount = 0;
	}

	public void setMode(int mode) {
		this.mode = mode;
		if (mode == Menu.TYPE_ON_OFF || mode == Menu.TYPE_CHOICE) {
			this.minValue = 0;
			this.maxValue = 1;
		}

	}

	public void setValue(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

	public void setRange(int minValue, int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		if (this.value < this.minValue) {
			this.value = this.minValue;
		}

		if (this.value > this.maxValue) {
			this.value = this.maxValue;
		}

	}

	public void addOption(String label) {
		// Labels past the third are dropped silently.
		if (this.optionCount >= 3) {
			return;
		}

		if (this.options == null) {
			this.options = new String[3];
		}

		this.options[this.optionCount++] = label;
	}
}
