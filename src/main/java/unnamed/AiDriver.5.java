package unnamed;

final class AiDriver {
   public static int gameMode;
   public static int activeSide;
   public static int baseRow;
   public static int pauseTimer;
   private static int[] pathBuffer;
   protected static Actor[] panels;
   public static int activeSide2;
   public static int currentState;
   public static int currentArg1;
   public static int pathCounter;
   public static int phase;
   public static int actionState;
   public static int newSide;
   public static int posX;
   public static int posY;
   public static int[] boardC;
   public static int[] countsRow;
   public static int linkCount;
   public static int level;
   private static byte currentDigit;
   private static int eventX;
   private static int eventY;
   private static int eventZ;
   private static int eventDa;
   public static PackedString renderer;
   public static int trackWidth;
   public static boolean fatalityArmed = false;
   public static int fatalityTimeout;
   public static boolean dragActive = false;
   public static int cooldown2;
   private static int brakeLimit;
   public static int drag;
   private static int dragFactor;
   private static long holdTimer = -1L;
   private static long lastTick = 0L;
 
   private static void resetState() {
      // The reset happens only while no match is running, and it also shows message 12.
      if (!Match.isRunning()) {
         fatalityTimeout = 0;
         fatalityArmed = true;
         dragActive = false;
         cooldown2 = 0;
         Feedback.messageId = 12;
         Feedback.messageVisible = true;
      }
 
   }
 
   private static boolean isCarNearby() {
      // Only the controlled side, or any side in controlMode 4, counts, and only in action states
      // 3 and 6.
      if ((newSide == activeSide2 || Match.controlMode == 4) && (actionState == 3 || actionState == 6)) {
         if (actionState == 3) {
            if (Pitch.ballHolder != null) {
               return false;
            }
 
            int x = posX;
            int y = posY;
            // For direction 0, y is mirrored so the excluded box (y ≤ 4633, x 6641..17981) is
            // tested at the same end.
            if (Pitch.direction(newSide) == 0) {
               y = 32015 - y;
            }
 
            if (y <= 4633 && x >= 6641 && x <= 17981) {
               return false;
            }
         }
 
         // "Nearby" means within 2000 units on both axes of the ball. This is a square, not a
         // circle.
         if (Maths.abs(Pitch.ball[0] - posX) < 2000 && Maths.abs(Pitch.ball[1] - posY) < 2000) {
            return true;
         }
      }
 
      return false;
   }
 
   public static boolean isPlayerBlocked() {
      if (activeSide != activeSide2 && Match.controlMode != 4) {
         return true;
      } else {
         int[] player = null;
 
         // If no outfield player matches boardC[32], player is left as index 10.
         for(int index = 1; index < 11; ++index) {
            player = Pitch.players[activeSide][index];
            if (player[9] == boardC[32]) {
               break;
            }
         }
 
         if (player == null) {
            return true;
         } else {
            int[] nearest = findNearest(player, activeSide ^ 1, 0);
            int dy;
            // A player with an opponent within 3000 units on both axes is not blocked.
            if (Maths.abs(player[0] - nearest[0]) < 3000 && Maths.abs(player[1] - nearest[1]) < 3000) {
               return false;
            } else {
               int[] keeper = Pitch.players[activeSide][0];
               // After that, the player counts as blocked only when ahead of their own keeper in
               // the attacking direction.
               if (Pitch.direction(activeSide) == 0) {
                  dy = player[1] - keeper[1];
                  if (dy <= 0) {
                     return false;
                  }
               } else {
                  dy = player[1] - keeper[1];
                  if (dy >= 0) {
                     return false;
                  }
               }
 
               return true;
            }
         }
      }
   }
 
   private static void handlePhase(int first, int second) {
      switch(phase) {
      case 40:
         Feedback.setHighlight(false);
         return;
      default:
      }
   }
 
   private static void startRound() {
      int[] player = Pitch.players[activeSide][0];
      linkCount = 1;
      boardC = null;
      initArmies();
      updateEnabled(true);
      player[33] = -1;
      player[33] = -1;
      pathCounter = 20;
      if (currentState == 17 && phase == 40) {
         // The ball goes 3097 units to the left or right of centre, on pathBuffer's side, and to
         // whichever end (1543 or 30472) is on pathBuffer's half of the 16007 midline.
         Pitch.ball[0] = 12311 + (pathBuffer[0] < 12311 ? -3097 : 3097);
         Pitch.ball[1] = pathBuffer[1] < 16007 ? 1543 : 30472;
         Pitch.ball[2] = 0;
         Pitch.sendTo(player, Pitch.ball[0], Pitch.ball[1] + (Maths.sin(player[14] + 128) * 1280 >> 16), 11);
      } else if (currentState == 14) {
         Pitch.sendTo(player, 0, 0, 12);
      }
 
      Pitch.resetBall(Pitch.ball);
      Pitch.setFormation(0, 8);
      Pitch.setFormation(1, 8);
      int side = gameMode != 2 ? activeSide : activeSide2;
      int[] nearest = findNearest(Pitch.ball, side, 1);
      Pitch.pairWith(player, nearest);
      // The receiver steps up to 3840 units back along its facing from its home spot (fields
      // 25/26).
      Pitch.sendTo(nearest, nearest[25], nearest[26] + (-Maths.sin(nearest[14]) * 3840 >> 16), 17);
      // The target is jittered by the result of Maths.random() % 2560 in x, and in y by the result
      // of Maths.randomOffset() % 1280 about the halfway line 16007.
      countsRow[0] = Pitch.ball[0] + Maths.random() % 2560;
      countsRow[1] = 16007 + Maths.randomOffset() % 1280;
      int[] receiver = findNearest(countsRow, side, 1);
      int[] opponent = findNearest(countsRow, side ^ 1, 1);
      Pitch.assignMarker(player, receiver);
      Pitch.sendTo(receiver, countsRow[0], countsRow[1], 151);
      // Outside gameMode 2 an opponent is sent to contest the same point and marks the receiver by
      // id. In gameMode 2 the scenario advances instead.
      if (gameMode != 2) {
         Pitch.sendTo(opponent, countsRow[0], countsRow[1], 147);
         opponent[57] = receiver[9];
      } else if (gameMode == 2 && currentArg1 != 9 && Match.scenario != 6) {
         if ((Match.scenario == 2 || Match.scenario == 4 || Match.scenario == 5) && Match.stepDone[Match.stepBase + Match.stepIndex]) {
            Match.skipStep();
         } else {
            Match.nextStep();
         }
      }
 
   }
 
   private static void updateScreen() {
      panels[0].clearFlagsA();
      panels[1].clearFlagsA();
      if (phase == 50) {
         for(int side = 0; side < 2; ++side) {
            // The scoring side is the first whose goal count differs from the count shown. If both
            // match, scoringSide keeps its earlier value.
            if (Match.goals[side] != Match.shownGoals[side]) {
               Match.scoringSide = side;
               break;
            }
         }

         Pitch.taker = Pitch.players[Match.scoringSide][Match.takerIndex(Match.scoringSide, Match.goals[Match.scoringSide])];
         Pitch.partner = Pitch.players[Match.scoringSide][Match.partnerIndex(Match.scoringSide, Match.goals[Match.scoringSide])];
         Match.setStage(15);
         Match.refresh();
         // The taker starts at x -512, beyond the touchline, and walks in toward the partner.
         Pitch.taker[0] = -512;
         Pitch.taker[1] = 16224;
         int[] taker = Pitch.taker;
         Pitch.taker[21] = 64;
         taker[22] = 64;
         Pitch.taker[15] = Pitch.partner[0];
         Pitch.taker[16] = Pitch.partner[1];
         Pitch.taker[29] = Pitch.partner[29];
         Pitch.sendTo(Pitch.taker, 0, 0, 122);
         if (Pitch.partner == Pitch.ballHolder) {
            Pitch.partner[0] = -512;
            Pitch.partner[1] = 15790;
         } else {
            Pitch.partner[0] = 8207;
            Pitch.partner[1] = 15790;
         }

         Pitch.sendTo(Pitch.partner, -512, 15790, 121);
      } else {
         if (phase == 53) {
            pathCounter = 3;
         } else if (phase == 51) {
            // The wait in phase 51 scales with speedScale.
            pathCounter = 3 * Device.speedScale;
         }

      }
   }
 
   private static void queueEvent(int x, int y, int z, int value) {
      eventX = x;
      eventY = y;
      eventZ = z;
      eventDa = value;
      // The follow-up state is 48 when someone holds the ball and 49 when it is loose.
      if (Pitch.ballHolder != null) {
         changeState(18, 48, -1, -1);
      } else {
         changeState(18, 49, -1, -1);
      }
 
   }
 
   // Ball step: gravity, bounces, friction, goal frame and pitch edge collisions
   private static void updatePhysics() {
      boolean checkFrame = false;
      boolean hitPost = false;
      boolean inGoal = false;
      int prevX = Pitch.ball[0];
      int prevY = Pitch.ball[1];
      int prevZ = Pitch.ball[2];
      int nonNegX = Maths.max(prevX, 0);
      int nonNegY = Maths.max(prevY, 0);
      int clampedZ = Maths.max(prevZ, 0);
      int clampedX = Maths.min(nonNegX, 24621);
      int clampedY = Maths.min(nonNegY, 32014);
      int aimX = Pitch.ball[0];
      int aimY = Pitch.ball[1];
      int aimZ = Pitch.ball[2];
      int aimNonNegX = Maths.max(aimX, 0);
      int aimNonNegY = Maths.max(aimY, 0);
      int aimClampedZ = Maths.max(aimZ, 0);
      int aimClampedX = Maths.min(aimNonNegX, 24621);
      int aimClampedY = Maths.min(aimNonNegY, 32014);
      int aimDx = aimClampedX - Pitch.aimPoint[0];
      int aimDy = aimClampedY - Pitch.aimPoint[1];
      int aimDistSq = aimDx * aimDx + aimDy * aimDy;
      if ((Pitch.ball[6] & 4) != 0) {
         // Bit 4 of ball[6] marks an aimed shot. It is cancelled when the ball's heading drifts
         // more than 21 angle units from the aim point while still more than 512 units away (512²
         // = 262144), or when horizontal speed drops below 80 (80² = 6400).
         if (Maths.abs(Maths.angleDiff(Maths.angleOf(Pitch.ball[3], Pitch.ball[4]), Maths.angleBetween(Pitch.ball, Pitch.aimPoint))) > 21 && aimDistSq > 262144) {
            Pitch.cancelAim();
         }

         if (Pitch.ball[3] * Pitch.ball[3] + Pitch.ball[4] * Pitch.ball[4] < 6400) {
            Pitch.cancelAim();
         }
      } else if ((Pitch.ball[6] & 16) != 0 && Maths.abs(Maths.angleDiff(Maths.angleOf(Pitch.ball[3], Pitch.ball[4]), Maths.angleBetween(Pitch.ball, Pitch.passPoint))) > 10) {
         Pitch.ball[6] &= -17;
      }

      // A running BallScript owns the ball's motion for this step, so the built-in gravity, bounce
      // and friction steps are skipped.
      if (BallScript.isActive()) {
         BallScript.apply(Pitch.ball, 0);
      } else {
         // Gravity is applied only while the ball is airborne or still moving vertically, so a
         // ball resting on the ground keeps ball[5] at 0.
         if (Pitch.ball[2] > 0 || Pitch.ball[5] != 0) {
            Pitch.ball[5] -= drag;
         }

         Pitch.ball[0] += Pitch.ball[3];
         Pitch.ball[1] += Pitch.ball[4];
         Pitch.ball[2] += Pitch.ball[5];
         if (Pitch.ball[2] < 0) {
            Pitch.ballInAir = false;
            int fallSpeed = -Pitch.ball[5];
            // A landing slower than brakeLimit ends the bounce and pins the ball to the ground. A
            // faster one rebounds.
            if (fallSpeed <= brakeLimit) {
               Pitch.ball[5] = 0;
               Pitch.ball[2] = 0;
               if (gameMode == 2 && Match.scenario == 2 && !Match.stepDone[Match.stepBase + Match.stepIndex]) {
                  Match.nextStep();
               }
            } else {
               // On a bounce the ball keeps 192/256 (75%) of its horizontal speed.
               Pitch.ball[3] = Pitch.ball[3] * 192 >> 8;
               Pitch.ball[4] = Pitch.ball[4] * 192 >> 8;
               // The rebound keeps 107/256 (about 42%) of the fall speed. For example, a fall
               // speed of 512 gives a rebound of 214.
               Pitch.ball[5] = fallSpeed * 107 >> 8;
               // The rebound height is scaled by the part of the step not spent falling to the
               // ground, in 1/256 units. For example, a previous height of 100 and a fall speed of
               // 400 give ratio 256 - 64 = 192. With ball[5] = 171 the new height is 171 * 192 /
               // 256 = 128.
               int ratio = 256 - (aimClampedZ << 8) / fallSpeed;
               Pitch.ball[2] = Pitch.ball[5] * ratio / 256;
               Pitch.ball[6] &= -9;
               Pitch.ball[6] &= -4097;
               Pitch.bounceTarget = null;
            }
         }

         if (Pitch.ball[2] >= 0 && (Pitch.ball[6] & 1024) == 0) {
            if (Pitch.ball[2] == 0) {
               // Rolling on the ground uses the baseRow factor and flight uses dragFactor, both
               // over 256.
               Pitch.ball[3] = Pitch.ball[3] * baseRow / 256;
               Pitch.ball[4] = Pitch.ball[4] * baseRow / 256;
            } else {
               Pitch.ball[3] = Pitch.ball[3] * dragFactor / 256;
               Pitch.ball[4] = Pitch.ball[4] * dragFactor / 256;
            }

            // The stop threshold shrinks as speedScale grows. For example, speedScale 2 gives 307,
            // so slower balls are halted outright.
            int minSpeed = 614 / Device.speedScale;
            if (Maths.sqrt(Pitch.ball[3] * Pitch.ball[3] + Pitch.ball[4] * Pitch.ball[4]) < minSpeed) {
               Pitch.ball[3] = 0;
               Pitch.ball[4] = 0;
            }
         }
      }

      int newX = Pitch.ball[0];
      int newY = Pitch.ball[1];
      int newZ = Pitch.ball[2];
      int outReason = 0;
      int goalY;
      if (Pitch.direction(activeSide) == 0) {
         goalY = 32015;
      } else {
         goalY = 0;
      }

      // These aim points lie 1100 and 639 units from the ball toward the centre of the goal (x
      // 12311) that activeSide attacks. Sin and cos return 16.16 fixed point, hence the shift by
      // 16.
      int goalAngle = Maths.angleTo(Pitch.ball[0], Pitch.ball[1], 12311, goalY);
      Pitch.aheadX = Pitch.ball[0] + (Maths.cos(goalAngle) * 1100 >> 16);
      Pitch.aheadY = Pitch.ball[1] + (Maths.sin(goalAngle) * 1100 >> 16);
      Pitch.nearX = Pitch.ball[0] + (Maths.cos(goalAngle) * 639 >> 16);
      Pitch.nearY = Pitch.ball[1] + (Maths.sin(goalAngle) * 639 >> 16);
      Pitch.flankX = -1;
      Pitch.flankY = -1;
      Pitch.otherFlankX = -1;
      Pitch.otherFlankY = -1;
      Pitch.sideX = -1;
      Pitch.sideY = -1;
      Pitch.behindX = -1;
      Pitch.behindY = -1;
      int[] marker = null;

      // marker is reset to null after each miss, so it stays non-null only if some opponent has
      // role 93.
      for(int index = 0; index < 11; ++index) {
         marker = Pitch.players[activeSide ^ 1][index];
         if (marker[28] == 93) {
            break;
         }

         marker = null;
      }

      if (marker != null) {
         int[] markerTarget = Pitch.markerOf(marker);
         if (markerTarget != null) {
            int flankAX = Pitch.ball[0] + (Maths.cos(markerTarget[22] + 35) * 1536 >> 16);
            int flankAY = Pitch.ball[1] + (Maths.sin(markerTarget[22] + 35) * 1536 >> 16);
            int flankBX = Pitch.ball[0] + (Maths.cos(markerTarget[22] - 35) * 1536 >> 16);
            int flankBY = Pitch.ball[1] + (Maths.sin(markerTarget[22] - 35) * 1536 >> 16);
            int targetGoalY;
            if (Pitch.direction(activeSide) == 0) {
               targetGoalY = 32015;
            } else {
               targetGoalY = 0;
            }

            int turn;
            // The flank nearer the target goal becomes flankX/flankY, and turn records which side
            // it was on. The side point then leans 39 angle units that way.
            if (Maths.distance(flankAX, flankAY, 12311, targetGoalY) < Maths.distance(flankBX, flankBY, 12311, targetGoalY)) {
               Pitch.flankX = flankAX;
               Pitch.flankY = flankAY;
               Pitch.otherFlankX = flankBX;
               Pitch.otherFlankY = flankBY;
               turn = 1;
            } else {
               Pitch.flankX = flankBX;
               Pitch.flankY = flankBY;
               Pitch.otherFlankX = flankAX;
               Pitch.otherFlankY = flankAY;
               turn = -1;
            }

            Pitch.sideX = Pitch.ball[0] + (Maths.cos(markerTarget[22] + turn * 39) * 153 >> 16);
            Pitch.sideY = Pitch.ball[1] + (Maths.sin(markerTarget[22] + turn * 39) * 153 >> 16);
            // The behind point lies twice the marker-target-to-ball offset beyond the ball.
            Pitch.behindX = Pitch.ball[0] + (Pitch.ball[0] - markerTarget[0] << 1);
            Pitch.behindY = Pitch.ball[1] + (Pitch.ball[1] - markerTarget[1] << 1);
         }
      }

      if (!Pitch.isBallHeld()) {
         checkFrame = true;
         // Line crossings are judged only in states 2 and 4. clampedX/Y are the previous position
         // held inside the pitch, so each test fires only on the step the ball leaves.
         if (currentState == 2 || currentState == 4) {
            if (clampedX >= 0 && newX < 0) {
               outReason = 1;
            }

            if (clampedX < 24622 && newX >= 24622) {
               outReason = 2;
            }

            int dy;
            int slopeX;
            int crossX;
            int slopeZ;
            // crossing the near goal line: interpolate where the ball crossed it
            if (clampedY >= 0 && newY < 0) {
               dy = newY - clampedY;
               // The slopes are 8.8 fixed point per unit of y, and a zero dy gives slope 0 instead
               // of a division. For example, going from (1000, 100) to (1200, -100) gives dy -200
               // and slope -256, so crossX = 1000 + (-100 * -256 >> 8) = 1100.
               slopeX = dy != 0 ? (newX - clampedX << 8) / dy : 0;
               crossX = clampedX + ((0 - clampedY) * slopeX >> 8);
               slopeZ = dy != 0 ? (newZ - clampedZ << 8) / dy : 0;
               int crossZ = clampedZ + ((0 - clampedY) * slopeZ >> 8);
               // Outside the posts at low height counts as a post hit, while between the posts at
               // 624..662 counts as the crossbar. Between the posts below the bar is a goal, and
               // anything else is out.
               if (isOnGrass(crossX, crossZ)) {
                  // A last touch with role 29 passes through without a post rebound.
                  if (Pitch.lastTouch()[28] != 29) {
                     Pitch.ball[0] = crossX;
                     Pitch.ball[2] = crossZ;
                     int postCenterX;
                     if (crossX > 12311) {
                        postCenterX = 12311 + trackWidth / 2 + 19;
                     } else {
                        postCenterX = 12311 - trackWidth / 2 - 19;
                     }

                     Pitch.clearTouch();
                     placeOnCircle(postCenterX, 0, Pitch.ball[0], Pitch.ball[1]);
                     hitPost = true;
                     // In gameMode 3, or gameMode 1 at level 4, a post hit also ends the play with
                     // reason 4.
                     if (gameMode == 3 || gameMode == 1 && level == 4) {
                        outReason = 4;
                     }
                  }
               } else if (isOnKerb(crossX, crossZ)) {
                  if (Pitch.lastTouch()[28] != 29) {
                     Pitch.ball[0] = crossX;
                     Pitch.ball[2] = crossZ;
                     Pitch.clearTouch();
                     deflectAroundPost(643, 0, Pitch.ball[2], Pitch.ball[1]);
                     hitPost = true;
                     if (gameMode == 3 || gameMode == 1 && level == 4) {
                        outReason = 4;
                     }
                  }
               } else if (inSpawnZone(crossX, crossZ)) {
                  // A ball entering the goal is clamped between the posts, so the net checks below
                  // start from inside the frame.
                  Pitch.ball[0] = Maths.min(Pitch.ball[0], 12311 + trackWidth / 2);
                  Pitch.ball[0] = Maths.max(Pitch.ball[0], 12311 - trackWidth / 2);
                  newX = Pitch.ball[0];
                  inGoal = true;
                  checkFrame = false;
                  // Bit 64 of ball[6] is set when isOffTrack accepts the ball's y position here.
                  if (isOffTrack(newY)) {
                     Pitch.ball[6] |= 64;
                  }
               } else {
                  outReason = 8;
                  checkFrame = true;
               }
            }

            // crossing the far goal line
            if (clampedY < 32015 && newY >= 32015) {
               if (newY - clampedY > 0) {
                  slopeX = (newX - clampedX << 8) / (newY - clampedY);
               } else {
                  slopeX = 0;
               }

               crossX = clampedX + ((32015 - clampedY) * slopeX >> 8);
               if (newY - clampedY > 0) {
                  slopeZ = (newZ - clampedZ << 8) / (newY - clampedY);
               } else {
                  slopeZ = 0;
               }

               int crossZ = clampedZ + ((32015 - clampedY) * slopeZ >> 8);
               if (isOnGrass(crossX, crossZ)) {
                  if (Pitch.lastTouch()[28] != 29) {
                     Pitch.ball[0] = crossX;
                     Pitch.ball[2] = crossZ;
                     // The ball is pulled back to y 32010, inside the line, before being placed on
                     // the post circle.
                     Pitch.ball[1] = 32010;
                     hitPost = true;
                     int postCenterX;
                     if (crossX > 12311) {
                        postCenterX = 12311 + trackWidth / 2 + 19;
                     } else {
                        postCenterX = 12311 - trackWidth / 2 - 19;
                     }

                     placeOnCircle(postCenterX, 32015, Pitch.ball[0], Pitch.ball[1]);
                     if (gameMode == 3 || gameMode == 1 && level == 4) {
                        outReason = 4;
                     }
                  }
               } else if (isOnKerb(crossX, crossZ)) {
                  if (Pitch.lastTouch()[28] != 29) {
                     Pitch.ball[0] = crossX;
                     Pitch.ball[2] = crossZ;
                     deflectAroundPost(643, 32015, Pitch.ball[2], Pitch.ball[1]);
                     hitPost = true;
                     if (gameMode == 3 || gameMode == 1 && level == 4) {
                        outReason = 4;
                     }
                  }
               } else if (inSpawnZone(crossX, crossZ)) {
                  Pitch.ball[0] = Maths.min(Pitch.ball[0], 12311 + trackWidth / 2);
                  Pitch.ball[0] = Maths.max(Pitch.ball[0], 12311 - trackWidth / 2);
                  newX = Pitch.ball[0];
                  inGoal = true;
                  checkFrame = false;
                  if (isOffTrack(newY)) {
                     Pitch.ball[6] |= 64;
                  }

                  if (gameMode == 4) {
                     pauseTimer = 20;
                  }
               } else {
                  outReason = 4;
                  checkFrame = true;
               }
            }
         }
      } else {
         inGoal = true;
      }

      if (hitPost) {
         Feedback.playSound(32763);
         Device.vibrate(200);
      }

      // Inside the goal the ball loses 244/256 of... rather, keeps 244/256 of its speed on every
      // axis each step.
      if (inGoal && !hitPost) {
         Pitch.ball[3] = Pitch.ball[3] * 244 >> 8;
         Pitch.ball[4] = Pitch.ball[4] * 244 >> 8;
         Pitch.ball[5] = Pitch.ball[5] * 244 >> 8;
         if (newY <= 0 || newY >= 32015) {
            // The back nets sit at y 32899 and -884. Hitting one keeps 76/256 (about 30%) of the
            // speed and reverses the y direction.
            if (clampedY <= 32899 && newY > 32899) {
               Feedback.playPostHit();
               Pitch.ball[1] = 32898;
               Pitch.ball[3] = Pitch.ball[3] * 76 >> 8;
               Pitch.ball[4] = -(Pitch.ball[4] * 76) >> 8;
            }

            if (clampedY >= -884 && newY < -884) {
               Feedback.playPostHit();
               Pitch.ball[1] = -883;
               Pitch.ball[3] = Pitch.ball[3] * 76 >> 8;
               Pitch.ball[4] = -(Pitch.ball[4] * 76) >> 8;
            }

            int prevOffset = clampedX - 12311;
            int newOffset = newX - 12311;
            // The side nets are at the post x positions, with 1 unit kept inside so the ball does
            // not cross again next step.
            if (prevOffset >= -trackWidth / 2 && newOffset < -trackWidth / 2) {
               Pitch.ball[0] = 12311 - trackWidth / 2 + 1;
               Pitch.ball[3] = -(Pitch.ball[3] * 76) >> 8;
               Pitch.ball[4] = Pitch.ball[4] * 76 >> 8;
            }

            if (prevOffset <= trackWidth / 2 && newOffset > trackWidth / 2) {
               Pitch.ball[0] = 12311 + trackWidth / 2 - 1;
               Pitch.ball[3] = -(Pitch.ball[3] * 76) >> 8;
               Pitch.ball[4] = Pitch.ball[4] * 76 >> 8;
            }

            // The ball's height inside the goal is capped at the crossbar, 624.
            if (clampedZ <= 624 && newZ > 624) {
               Pitch.ball[2] = 624;
            }
         }
      }

      if (checkFrame && !hitPost) {
         int postX = 12311 - trackWidth / 2;
         // This is the outside face of the left post, entered moving right within the goal depth
         // and below the bar. It cancels any out reason and any scripted flight.
         if (prevX <= postX && newX > postX && (newY <= 1 && newY > -884 || newY >= 32014 && newY <= 32899) && Pitch.ball[2] <= 624) {
            if (BallScript.isActive()) {
               BallScript.finish(Pitch.ball, 0);
               Pitch.clearTouch();
            }

            Feedback.playPostHit();
            outReason = 0;
            Pitch.ball[6] &= -65;
            Pitch.ball[0] = postX;
            Pitch.ball[3] >>= 1;
            Pitch.ball[3] = -Pitch.ball[3];
            Pitch.ball[4] >>= 1;
         }

         postX = 12311 + trackWidth / 2;
         if (prevX >= postX && newX < postX && (newY <= 1 && newY > -884 || newY >= 32014 && newY <= 32899) && Pitch.ball[2] <= 624) {
            if (BallScript.isActive()) {
               Pitch.clearTouch();
               BallScript.finish(Pitch.ball, 0);
            }

            Feedback.playPostHit();
            outReason = 0;
            Pitch.ball[6] &= -65;
            Pitch.ball[0] = postX;
            Pitch.ball[3] >>= 1;
            Pitch.ball[3] = -Pitch.ball[3];
            Pitch.ball[4] >>= 1;
         }

         // Outside the back net, a ball coming in from beyond 32899 or -884 is pushed back out and
         // sent the other way at half speed.
         if (newX >= 12311 - trackWidth / 2 && newX < 12311 + trackWidth / 2 && (prevY > 32899 && newY <= 32899 || prevY < -884 && newY >= -884)) {
            if (BallScript.isActive()) {
               BallScript.finish(Pitch.ball, 0);
               Pitch.clearTouch();
            }

            Pitch.ball[6] &= -65;
            if (Pitch.ball[1] > 32015) {
               Pitch.ball[1] = 32900;
            } else {
               Pitch.ball[1] = -885;
            }

            Feedback.playPostHit();
            Pitch.ball[3] >>= 1;
            Pitch.ball[4] >>= 1;
            Pitch.ball[4] = -Pitch.ball[4];
         }

         // This is the top of the crossbar, for a ball dropping onto the net from above. A falling
         // ball bounces up with 107/256 of its speed.
         if (prevZ >= 624 && newZ < 624 && newX > 12311 - trackWidth / 2 && newX < 12311 + trackWidth / 2 && (newY < 1 && newY >= -884 || newY > 32014 && newY <= 32899)) {
            if (BallScript.isActive()) {
               BallScript.finish(Pitch.ball, 0);
               Pitch.clearTouch();
            }

            outReason = 0;
            Pitch.ball[6] &= -65;
            Pitch.ball[2] = 624;
            Feedback.playPostHit();
            if (Pitch.ball[5] < 0) {
               Pitch.ball[5] = -(Pitch.ball[5] * 107) >> 8;
            }
         }

         // The end boards sit at y -1561 and 33576 for low balls (height below 205). They keep a
         // third of the speed, reversed, and give a little of it to lift.
         if ((newY + Pitch.ball[4] < -1561 && newY >= -1561 && Pitch.ball[4] < 0 || newY + Pitch.ball[4] > 33576 && newY <= 33576 && Pitch.ball[4] > 0) && Pitch.ball[2] < 205) {
            Pitch.ball[4] = -Pitch.ball[4] / 3;
            Pitch.ball[5] += Maths.abs(Pitch.ball[4]) / 3 << 1;
         }

         // The side boards sit at x -1561 and 25902, except for the gap where y is between 14947
         // and 15212.
         if ((newX + Pitch.ball[3] < -1561 && newX >= -1561 && Pitch.ball[3] < 0 && Pitch.ball[2] < 205 || newX + Pitch.ball[3] > 25902 && newX <= 25902 && Pitch.ball[3] > 0 && Pitch.ball[2] < 205) && (newY > -795 && newY < 14947 || newY > 15212 && newY < 32810)) {
            Pitch.ball[3] = -Pitch.ball[3] / 3;
            Pitch.ball[5] += Maths.abs(Pitch.ball[3]) / 3 << 1;
         }
      }

      // Only state 2 acts on the out reason. Otherwise a loose airborne ball is handed to
      // settleVehicle.
      if (currentState == 2) {
         if (outReason != 0) {
            updateMode(outReason);
         } else if (!Pitch.isBallOwned() && Pitch.ball[2] > 0) {
            settleVehicle();
         }
      }

      // Bit 128 of ball[6] suppresses registerCell. The state and phase pairs listed are the ones
      // that track the ball's cell.
      if ((Pitch.ball[6] & 128) == 0 && (currentState == 2 || currentState == 17 && phase == 43 || currentState == 9 && phase == 29 || currentState == 9 && phase == 30 || currentState == 6 && phase == 19 || currentState == 8 && phase == 15)) {
         registerCell(Pitch.ball, 30);
      }

   }
 
   private static boolean isOnGrass(int x, int z) {
      // A 38-unit band just outside each post, below the bar height of 624, counts as the post.
      if ((x > 12311 - trackWidth / 2 - 38 && x < 12311 - trackWidth / 2 || x < 12311 + trackWidth / 2 + 38 && x > 12311 + trackWidth / 2) && z < 624) {
         return true;
      } else {
         return false;
      }
   }
 
   private static boolean isOnKerb(int x, int z) {
      // Between the posts, a height between 624 and 662 (exclusive) is the crossbar.
      if (x > 12311 - trackWidth / 2 && x < 12311 + trackWidth / 2 && z < 662 && z > 624) {
         return true;
      } else {
         return false;
      }
   }
 }
