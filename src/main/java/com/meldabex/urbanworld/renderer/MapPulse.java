/*
 * Animates three expanding, fading rings that start 32 frames apart. Each step moves the radius
 * from 0 to 36 with an ease-out and the alpha from 0.5 to 0 over 96 frames, then wraps. Callers
 * read the radius and alpha fields after step; reset sets the stagger.
 */
package com.meldabex.urbanworld.renderer;

import penner.easing.Cubic;
import penner.easing.Linear;

class MapPulse {

	final static float PULSE_FREQUENCY = 8;
	/**
	 * 8 × 12 = 96 frames per ring cycle.
	 */
	final static float PULSE_DURATION = PULSE_FREQUENCY * 12;
	final static float PULSE_DISTANCE = 36;

	float pulse1Radius, pulse2Radius, pulse3Radius;
	float pulse1Alpha, pulse2Alpha, pulse3Alpha;
	private float pulse1Count, pulse2Count, pulse3Count;

	void reset() {
		this.pulse1Count = 0;
		// A negative count delays a ring's start: -32 frames for ring 2 and -64 for ring 3.
		this.pulse2Count = PULSE_FREQUENCY * -4;
		this.pulse3Count = PULSE_FREQUENCY * -8;

	}

	void step() {

		this.pulse1Count++;
		this.pulse2Count++;
		this.pulse3Count++;

		// A ring whose count is not yet positive gets radius 0.
		this.pulse1Radius 	= 0;
		this.pulse2Radius 	= 0;
		this.pulse3Radius 	= 0;

		if(pulse1Count > 0) {
			this.pulse1Radius= Cubic.easeOut(this.pulse1Count, 0, PULSE_DISTANCE, PULSE_DURATION);
			this.pulse1Alpha= Linear.easeNone(this.pulse1Count, 0.5f, -0.5f, PULSE_DURATION);
		}

		if(pulse2Count > 0) {
			this.pulse2Radius= Cubic.easeOut(this.pulse2Count, 0, PULSE_DISTANCE, PULSE_DURATION);
			this.pulse2Alpha= Linear.easeNone(this.pulse2Count, 0.5f, -0.5f, PULSE_DURATION);
		}

		if(pulse3Count > 0) {
			this.pulse3Radius= Cubic.easeOut(this.pulse3Count, 0, PULSE_DISTANCE, PULSE_DURATION);
			this.pulse3Alpha= Linear.easeNone(this.pulse3Count, 0.5f, -0.5f, PULSE_DURATION);
		}

		// Counts rise by exactly 1, so equality catches 96; the next step restarts the ring at 1.
		if(this.pulse1Count == PULSE_DURATION)
			this.pulse1Count = 0;

		if(this.pulse2Count == PULSE_DURATION)
			this.pulse2Count = 0;

		if(this.pulse3Count == PULSE_DURATION)
			this.pulse3Count = 0;

	}
}
