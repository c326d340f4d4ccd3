/**
 * Samples a keyframe table at a given time and writes the channel values into values. The time is
 * wrapped into a cycle of params[6] when that cycle is nonzero, and a negative remainder is
 * shifted up. The keyframe found is written into the shared Engine.work buffer. When params[5] is
 * 1, the next keyframe goes to offset 4 and the two are blended linearly with rounding: ticks 10
 * and 20 at sample 15 with values 100 and 200 give (1500+5)/10 = 150. A segment that crosses the
 * cycle end adds the cycle to the end tick and, when needed, to the sample. Values are shifted
 * left by 16 minus params[4]. The component is redrawn on the first render and again whenever a
 * value changes.
 */
public class EnvelopeVoice extends MotionState {
    public short[] params;
    public byte shiftBits;

    public void render(int time, int count) {
        if (component == null) {
            return;
        }

        short[] keyframes = params;
        int[] out = values;
        short shift = shiftBits;
        int sample = time;
        int channels = keyframes[2];
        int cycle = keyframes[6];
        int[] scratch = Engine.work;

        if (cycle != 0) {
            sample = time % cycle;
            if (sample < 0) {
                sample += cycle;
            }
        }

        int idx = Engine.lookup(sample, keyframes);
        Engine.fillSamples(idx, scratch, 0, shift, keyframes);

        if (keyframes[5] == 1) {
            Engine.fillSamples(idx + 1, scratch, 0 + 4, shift, keyframes);

            int segA = Engine.index(idx, keyframes);
            int segB = Engine.index(idx + 1, keyframes);
            int startTick = keyframes[7 + segA];
            int endTick = keyframes[7 + segB];

            if (segA > segB) {
                if (sample < endTick) {
                    sample += cycle;
                }
                endTick += cycle;
            }
            int span = endTick - startTick;

            if (span != 0) {
                int rounding = span >> 1;
                if (rounding < 0) {
                    rounding = -rounding;
                }
                // linear blend between the two keyframes, rounded to nearest
                for (int ch = 0; ch < channels; ch++) {
                    int blended = (endTick - sample) * scratch[ch + 0x0] + (sample - startTick) * scratch[ch + 0x4];
                    int rounded = (blended >= 0) ? (blended + rounding) : (blended - rounding);
                    scratch[ch + 0x0] = rounded / span;
                }
            }
        }

        for (int ch = 0; ch < channels; ch++) {
            out[ch] = scratch[ch + 0x0] << (16 - keyframes[4]);
        }

        if (component != null) {
            if (rendered == 0) {
                component.renderPart(frame, false, this);
                rendered = 1;
            }
            boolean changed = false;
            if (started != 0) {
                for (int ch = 0; ch < 4 && !changed; ch++)
                    changed = values[8 + ch] != values[ch];
            } else {
                changed = true;
            }
            if (changed) {
                component.renderPart(frame, true, this);
                Engine.sendEvent(8, 0, this);
                started = 1;
            }
        }
    }
}
