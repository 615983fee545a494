/*
 * Moves a ball along a fixed-point parabola from a start point to a target over a set number of
 * ticks. setTrajectory fills one row of trajectories and sets bit 0x2 in data[6]. stepTrajectory
 * is then called once per tick: it advances the elapsed count, has computePosition write the
 * position into data[0..2], and derives velocity into data[3..5]. When the duration is reached,
 * finishTrajectory clears the flag. Gravity is the constant 3278 per second squared, converted to
 * ticks through GameEngine.ticksPerSecond. The rows must be allocated before any call.
 */
package unnamed;

/**
 * Computes and manages ball trajectory physics for throws, passes, and shots.
 */
public final class BallTrajectory {

    /**
     * One row per ball index, allocated by GameEngine.init as two rows of 13. Slots 0-2 hold the
     * start xyz, 3-5 the displacement, 6 the initial vertical speed per second, 7 the elapsed
     * ticks, 8 the duration, 9-10 the horizontal offset, and 11-12 the x,y of the previous tick.
     */
    public static int[][] trajectories;

    /**
     * Initializes a ball trajectory for a parabolic motion path from start to target position.
     */
    public static void setTrajectory(int[] data, int index, int durationTicks, int startX, int startY, int startZ, int targetX, int targetY, int targetZ, int offsetX, int offsetY) {
        if (targetX < -256 || targetX > 24878 || targetY < -256 || targetY > 32271) {
            new StringBuffer().append("TRAJECTORY: BALL SET OUT OF PITCH  X:").append(String.valueOf(targetX)).append("  Y:").append(String.valueOf(targetY)).toString();
        }
        // The offset is taken out of the straight-line part and added back by computePosition as a
        // quadratic term, so the ball still ends exactly on the target.
        int dx = targetX - offsetX - startX;
        int dy = targetY - offsetY - startY;
        int dz = targetZ - startZ;
        int[] trajectory = trajectories[index];
        trajectory[0] = startX;
        trajectory[1] = startY;
        trajectory[2] = startZ;
        trajectory[3] = dx;
        trajectory[4] = dy;
        trajectory[5] = dz;
        trajectory[7] = 0;
        trajectory[8] = durationTicks;
        trajectory[9] = offsetX;
        trajectory[10] = offsetY;
        trajectory[11] = startX;
        trajectory[12] = startY;
        data[6] |= 0x2;
        // Initial vertical speed so the ball reaches targetZ after durationTicks under gravity.
        trajectory[6] = dz * GameEngine.ticksPerSecond / durationTicks + durationTicks * 3278 / (2 * GameEngine.ticksPerSecond);
        // Only the pitch's own motion state gets an immediate per-tick horizontal velocity; for
        // example dx 1200 over 24 ticks gives data[3] = 50. durationTicks must be above zero here
        // and in the line above.
        if (data == Pitch.motionState) {
            data[3] = trajectory[3] / durationTicks;
            data[4] = trajectory[4] / durationTicks;
        }
    }

    /**
     * Advances trajectory by one frame, interpolating position and detecting completion.
     */
    public static void stepTrajectory(int[] data, int ballNum) {
        int[] trajectory = trajectories[ballNum];
        // The pre-increment makes the first step use elapsed 1, not the start position.
        int elapsed = ++trajectory[7];
        // The old x,y are saved before computePosition overwrites data, so that the differences
        // below give the distance moved in this tick.
        trajectory[11] = data[0];
        trajectory[12] = data[1];
        computePosition(data, ballNum, elapsed);
        data[3] = data[0] - trajectory[11];
        data[4] = data[1] - trajectory[12];
        // This is the vertical speed v0 - g*t per second, divided into units per tick. With v0
        // 3278, elapsed 12 and 12 ticks per second it gives 0, the apex.
        data[5] = (trajectory[6] - (elapsed * 3278) / GameEngine.ticksPerSecond) / GameEngine.ticksPerSecond;
        // The final tick's position is written first, so the ball lands on its endpoint before the
        // flag is cleared.
        if (elapsed >= trajectory[8]) {
            finishTrajectory(data, ballNum);
        }
    }

    /**
     * Writes the position at a given elapsed tick into data[0..2]. It does not change the
     * trajectory row.
     */
    public static void computePosition(int[] data, int ballNum, int elapsed) {
        int[] trajectory = trajectories[ballNum];
        int duration = trajectory[8];
        // At or past the duration the exact endpoint is used, so integer rounding in the curve
        // terms cannot leave the ball short.
        if (elapsed >= duration) {
            data[0] = trajectory[0] + trajectory[3] + trajectory[9];
            data[1] = trajectory[1] + trajectory[4] + trajectory[10];
            data[2] = trajectory[2] + trajectory[5];
        } else {
            // The offset is shifted left by 8 before dividing by duration squared, which keeps
            // fraction bits. With offset 100 and duration 10 the factor is 256; at elapsed 5 that
            // gives 256*25>>8 = 25, a quarter of the offset at half time.
            data[0] = trajectory[0] + (trajectory[3] * elapsed) / duration + ((((trajectory[9] << 8) / (duration * duration)) * (elapsed * elapsed)) >> 8);
            data[1] = trajectory[1] + (trajectory[4] * elapsed) / duration + ((((trajectory[10] << 8) / (duration * duration)) * (elapsed * elapsed)) >> 8);
            // vz is the average vertical speed over the elapsed time, so z = z0 + v0*t - g*t²/2.
            // With dz 0 and 24 ticks, v0 is 3278 and z returns to its start height at tick 24.
            int vz = trajectory[6] + ((elapsed * -3278) / (2 * GameEngine.ticksPerSecond));
            data[2] = trajectory[2] + (vz * elapsed) / GameEngine.ticksPerSecond;
        }
    }

    /**
     * Ends a flight by clearing flag 0x2 and Pitch.offsetActive. Ball 1 has its velocity reset by
     * Pitch; any other ball keeps the last per-tick velocity, computed as in stepTrajectory.
     */
    public static void finishTrajectory(int[] data, int ballNum) {
        int[] trajectory = trajectories[ballNum];
        data[6] &= ~0x2;
        Pitch.offsetActive = false;
        if (ballNum == 1) {
            Pitch.resetVelocity(data);
        } else {
            data[3] = data[0] - trajectory[11];
            data[4] = data[1] - trajectory[12];
            data[5] = (trajectory[6] - (trajectory[7] * 3278) / GameEngine.ticksPerSecond) / GameEngine.ticksPerSecond;
        }
    }

    /**
     * Landing X, read from row 0, as start plus displacement plus offset. This is the same sum as
     * the end case of computePosition.
     */
    public static int getBallX(int ballNum) {
        return trajectories[0][0] + trajectories[0][3] + trajectories[0][9];
    }

    public static int getBallY(int ballNum) {
        return trajectories[0][1] + trajectories[0][4] + trajectories[0][10];
    }

    public static int getBallZ(int ballNum) {
        return trajectories[0][2] + trajectories[0][5];
    }

    /**
     * Average horizontal speed per tick over the whole flight of row 0, from the same division
     * used for Pitch.motionState in setTrajectory.
     */
    public static int getVelocityX(int ballNum) {
        return trajectories[0][3] / trajectories[0][8];
    }

    public static int getVelocityY(int ballNum) {
        return trajectories[0][4] / trajectories[0][8];
    }

    /**
     * Vertical speed per tick at the end of the flight of row 0. With v0 3278, 24 ticks and 12
     * ticks per second this is (3278-6556)/12 = -273, falling.
     */
    public static int getBallHeight(int ballNum) {
        return (trajectories[0][6] - (3278 * trajectories[0][8]) / GameEngine.ticksPerSecond) / GameEngine.ticksPerSecond;
    }

    /**
     * Reads flag 0x2 from Pitch.motionState; setTrajectory sets it and finishTrajectory clears it.
     */
    public static boolean hasTrajectoryFlag() {
        return (Pitch.motionState[6] & 0x2) == 0 ? false : true;
    }

    public static boolean isFlagged(int[] data) {
        return ((data[6] & 0x2) != 0) ? true : false;
    }

    /**
     * Ticks left in row 0's flight; this is zero once stepTrajectory has reached the duration.
     */
    public static int getRemainingTicks(int ballNum) {
        int[] trajectory = trajectories[0];
        return trajectory[8] - trajectory[7];
    }
}
