/*
 * Advances one frame of play for a structure of weighted, swinging nodes and the actors that move
 * over it. updateFrame runs updateSwings, which turns the load difference under each two-child
 * node into a damped swing. It then calls layoutNode, then updateHits, which checks the cursorX
 * node's imbalance against a tolerance, costs a life and queues load to drop when the tolerance is
 * exceeded, and then steps every actor slot through a state machine chosen by actorKind and
 * actorPhase. State lives in parallel arrays indexed by slot: actor arrays run up to entityCount
 * and node arrays up to entityCount2, and actorTarget names a node, with 0 meaning none. Any
 * change to what is drawn sets dirty.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int stage = 2;
    
    public int[] bonusIds = {22, 23, 24, 25, 26, 27, 28, 29, 30, 3, 4, 6, 36, 16, 20};
    
    public String[] musicFiles = {"ingame.mid", "intro.amr", "", ""};
    
    /**
     * Upper bound of the actor loop in updateHits and of the free-slot search when a box actor
     * ends.
     */
    public static int entityCount;
    /**
     * Upper bound of the node loops in updateSwings and in the imbalance redistribution.
     */
    public static int entityCount2;
    
    public static final int[] angleOffsets;
    
    public int[] actorKind;
    public int[] actorSubtype;
    public int[] actorPhase;
    public int[] actorFrame;
    public int[] actorTimer;
    public int[] actorTarget;
    public int[] actorX;
    public int[] actorY;
    public int[] effectX;
    public int[] effectY;
    public int[] actorVelX;
    public int[] actorVelY;
    public int[] actorLimitX;
    public int[] actorDelay;
    /**
     * Node type as the code reads it: 1 has two children, animTimers[i] and baseY[i], and swings;
     * 2 is a platform that takes load from landing actors; any other value makes an arriving actor
     * fall.
     */
    public int[] cameraX;
    public int[] cameraY;
    /**
     * Parent node of each node; landing and dropping actors pass their load change to addNodeValue
     * with it, and the imbalance handler flips the label of the grabbed platform's parent.
     */
    public int[] nodeEdges;
    public int[] animTimers;
    public int[] baseY;
    public int[] attackPower;
    public int[] defense;
    /**
     * Per-node load, where >> 8 gives whole units; a platform grows by weightStep for each actor
     * that settles on it and shrinks by weightStep when one drops off.
     */
    public int[] entityAngles;
    public int[] colorTable;
    public int[] entityHeights;
    public int[] entityRadii;
    public int[] entityLabels;
    /**
     * Swing of each node, driven by updateSwings from its children's loads.
     */
    public int[] nodeCodes;
    public int[] angleVel;
    /**
     * Units of load on a node that are queued to drop; sitting actors (phase 4) leave one by one
     * while this is above zero.
     */
    public int[] entityBadges;
    /**
     * Side flag of a node: 0 counts toward leftCount and any other value toward rightCount, and
     * the imbalance handler uses it to split the remaining loads.
     */
    public int[] cooldowns;
    public int[] dirSin;
    public int[] alphaTable;
    public int[] flagValues;
    /**
     * Tuning values read by index throughout the actor update (speeds, cooldowns, frame divisors);
     * entries 16 and 17 are raised during play after certain falls.
     */
    public int[] colX;
    
    public int difficulty2;
    public int score;
    public int filledLives;
    public int combo;
    public int comboTimer;
    public int leftCount;
    public int rightCount;
    public int fadeTarget;
    public int downCount;
    /**
     * Node most recently landed on or grabbed; updateHits queues its whole load to drop when the
     * imbalance limit is crossed.
     */
    public int grabbedPlatform;
    public int bossHealth;
    public int activeMenu;
    public int dialogIndex;
    public int cameraX2;
    /**
     * Slot of the dragged actor, 0 when there is none; several phases test this before touching
     * that slot's position.
     */
    public int dragEntity;
    public int cursorX;
    public int minX;
    public int endX;
    public int floorY;
    public int baseYPos;
    public int collectTarget;
    public int collectedCount;
    public int phase;
    /**
     * Swing of the cursorX node from the previous frame, kept so that dirty is set only on a
     * change.
     */
    public int dashTimer;
    /**
     * Largest whole-unit difference between the cursorX node's two children before an imbalance
     * fires; updateFrame resets it to badIconFrame when cursorY2 runs out.
     */
    public int goodIconFrame;
    public int badIconFrame;
    public int gravity;
    public int animTick;
    /**
     * Frames left during which imbalance checks are skipped; set to 15 after each imbalance.
     */
    public int alertTimer;
    public int cursorY2;
    public int continuesLeft;
    /**
     * Frames left after an imbalance before sitting actors may start dropping off.
     */
    public int gravity2;
    public int medalTier;
    public int boxLeft;
    public int boxRight;
    public int boxX;
    public int endY;
    public int boxWidth;
    public int boxContentWidth;
    public int animLength;
    public int cameraX3;
    public int cameraY3;
    public int alphaLimit;
    public int cameraY2;
    public int cameraZ;
    public int weightStep;
    
    public boolean paused;
    public boolean dirty;
    /**
     * Latched true when the imbalance limit is crossed and cleared once the difference is back
     * within goodIconFrame, so one crossing counts only once.
     */
    public boolean isGrounded;
    public boolean failed;
    public boolean isHeld;
    
    public Graphics canvasGraphics;
    /**
     * Text built up by kind 7 actors as they fall off the bottom of the screen.
     */
    public String messageText;

    /**
     * Integrates every node's swing as a damped spring driven by the load difference between its
     * two children, then records whether the cursorX node moved. The cursorX node's drive is
     * scaled by gravity and other nodes' by 2. For example, with child loads 512 and 256, gravity
     * 3 and a resting swing of 0, angleVel becomes 768, nodeCodes moves by 96, and damping takes
     * 48 off angleVel, leaving 720.
     */
    private void updateSwings() {
        int ei = cursorX;
        int i = 0;

        // Swings freeze while a menu actor is active unless lastKey is 3; the change check below
        // still runs.
        if (activeMenu == 0 || super.lastKey == 3) {
            // Update nodeCodes (swing angles)
            i = 0;
            for (; i < entityCount2; i++) {
                // Only type 1 nodes are driven; other nodes keep their old angleVel, so their
                // swing just relaxes toward zero through the next lines.
                if (cameraX[i] == 1) {
                    if (i == ei) angleVel[i] = (entityAngles[baseY[i]] - entityAngles[animTimers[i]]) * gravity;
                    else         angleVel[i] = (entityAngles[baseY[i]] - entityAngles[animTimers[i]]) * 2;
                }
                // Subtracting the current swing acts as the spring's pull back toward center;
                // without it the swing would keep growing for as long as one side is heavier.
                angleVel[i] -= nodeCodes[i];
                // Integer division drops any step when angleVel is below 8 in size, so a swing
                // settles instead of creeping on forever.
                nodeCodes[i] += angleVel[i] / 8;
                // About 6% damping per frame; Java's division truncates toward zero, so this term
                // vanishes once angleVel is below 16 in size.
                angleVel[i] -= angleVel[i] / 16;

                // The clamp keeps the swing within plus or minus 13056 however uneven the load is.
                if (nodeCodes[i] > 13056) nodeCodes[i] = 13056;
                if (nodeCodes[i] < -13056) nodeCodes[i] = -13056;
            }
        }

        // dashTimer holds last frame's value, so dirty is raised only when the cursorX node
        // actually moved.
        if (nodeCodes[ei] != dashTimer) dirty = true;
        dashTimer = nodeCodes[ei];
    }

    /**
     * Checks the cursorX node for imbalance, then runs one step for every actor slot. The
     * imbalance check compares the whole-unit loads of the node's animTimers child (i) and baseY
     * child (j). The local k first holds their difference and is then reused as the slot index of
     * the actor loop.
     */
    private void updateHits() {
        // Counts down the delay that is set to 6 on an imbalance; phase 4 actors wait for it to
        // reach 0.
        if (gravity2 > 0) gravity2--;
        int ei = grabbedPlatform;
        // >> 8 turns both children's loads into whole units before they are compared.
        int i = entityAngles[animTimers[cursorX]] >> 8;
        int j = entityAngles[baseY[cursorX]] >> 8;
        int k = Math.abs(i - j);
        // The check is skipped while paused and during the 15 frames of alertTimer after the last
        // imbalance.
        if (!paused && alertTimer <= 0) {
            if (isGrounded) {
                if (k <= goodIconFrame) {
                    isGrounded = false;
                }
            } else if (k > goodIconFrame) {
                // Imbalance went over the limit
                isGrounded = true;
                // On the first frame over the limit the latch is set, so this branch does not
                // repeat until the loads are back within tolerance.
                gravity2 = 6;
                // Flips the label of the grabbed platform's parent, the value that sets the
                // walking direction of actors landing on that node, unless the parent is the
                // cursorX node itself.
                if (nodeEdges[ei] != cursorX) entityLabels[nodeEdges[ei]] = (entityLabels[nodeEdges[ei]] + 1) % 2;
                int a = entityAngles[ei] >> 8;
                // Every whole unit on the grabbed platform is queued to drop.
                entityBadges[ei] = a;
                int b;
                // Removes the units already queued on each side from that side's total, so that i
                // and j become the loads that will stay; cooldowns picks the side.
                for (b = 0; b < entityCount2; b++) {
                    if (entityBadges[b] > 0) {
                        if (cooldowns[b] == 0) i -= entityBadges[b];
                        else                   j -= entityBadges[b];
                    }
                }
                // Shift load on the heavier side until both sides are equal
                int c = (i > j) ? 0 : 1;
                // Queues one more unit at a time on the heavier side c, each time taking the first
                // platform on that side that still has unqueued load, until the two remaining
                // totals match. For example, remaining totals i = 5 and j = 3 give c = 0, and two
                // units are queued on side 0 platforms, bringing i down to 3.
                while (i != j) {
                    for (b = 0; b < entityCount2; b++) {
                        if (cameraX[b] == 2) {
                            if (cooldowns[b] == c) {
                                int d = (entityAngles[b] >> 8) - entityBadges[b];
                                if (d > 0) {
                                    entityBadges[b]++;
                                    if (c == 0) i--;
                                    else        j--;
                                    break;
                                }
                            }
                        }
                    }
                }
                // Blocks the next check for 15 frames; updateFrame counts this down and sets dirty
                // when it ends.
                alertTimer = 15;
                filledLives--;
                if (flagValues[16] == 1) SoundPlayer.vibrate(500);
                // finishLevel(false) runs once lives reach zero; the actor update below still runs
                // this frame.
                if (filledLives <= 0) finishLevel(false);
            }
        }

        // Set once a phase 4 actor drops off, so at most one sitting actor leaves per call.
        int spatRiipponen = 0;
        int n, m;
        int l;
        for (k = 0; k < entityCount; k++) {
            // With a menu actor active and lastKey not 3, only the activeMenu slot moves and every
            // other actor is held still.
            if (activeMenu != 0 && super.lastKey != 3 && k != activeMenu) continue;
            l = actorKind[k];
            switch (l) {
                case 0: break;
                case 1:
                    i = actorPhase[k];
                    switch (i) {
                    case 0:
                        // Walking, possibly along a platform
                        actorTimer[k]++;
                        // Walking cycles through frames 1 to 4.
                        actorFrame[k] = 1 + actorTimer[k] % 4;
                        // Target 0 means free walking; a non-zero target is the node the actor
                        // walks along. Subtype 2 moves at a quarter of its velocity here and in
                        // the other speed-scaled branches.
                        if (actorTarget[k] == 0) {
                            if (actorSubtype[k] == 2) {
                                actorX[k] += (actorVelX[k] >> 2);
                                actorY[k] += (actorVelY[k] >> 2);
                            } else {
                                actorX[k] += actorVelX[k];
                                actorY[k] += actorVelY[k];
                            }
                        } else {
                            n = actorTarget[k];
                            switch (cameraX[n]) {
                            case 1:
                                // Position on a type 1 node is rebuilt each frame from the
                                // distance walked, m = velocity times frames, rather than
                                // accumulated. alphaTable and dirSin scale m with 4096 meaning 1,
                                // so m = 40 with a factor of 2048 gives an offset of 20.
                                if (actorSubtype[k] == 2) m = (actorVelX[k] * actorTimer[k]) >> 2;
                                else         m = (actorVelX[k] * actorTimer[k]);
                                i = (alphaTable[n] * m) >> 12;
                                l = (dirSin[n] * m) >> 12;
                                actorX[k] = attackPower[n] + i;
                                actorY[k] = defense[n] + l;
                                // Reaching entityRadii from the node's center ends the walk.
                                // Leftward walkers move to the animTimers child and others to the
                                // baseY child, and each then drops onto that child (phase 1) if it
                                // is of type 1 or 2, or falls (phase 2) otherwise.
                                if (Math.abs(m) >= entityRadii[n]) {
                                    i = (alphaTable[n] * entityRadii[n]) >> 12;
                                    actorX[k] = attackPower[n] + i;
                                    if (actorVelX[k] < 0) {
                                        actorTarget[k] = animTimers[n];
                                    } else {
                                        actorTarget[k] = baseY[n];
                                    }
                                    switch (cameraX[actorTarget[k]]) {
                                    case 1: case 2:
                                        actorVelX[k] = 0;
                                        actorVelY[k] = (actorSubtype[k] == 2) ? colX[17] : colX[6];
                                        actorX[k] = attackPower[actorTarget[k]];
                                        actorTimer[k] = 0;
                                        actorPhase[k] = 1;
                                        break;
                                    default:
                                        actorVelX[k] = 0;
                                        actorVelY[k] = colX[7];
                                        actorTimer[k] = 0;
                                        actorPhase[k] = 2;
                                        break;
                                    }
                                }
                                break;
                            case 2:
                                if (actorSubtype[k] == 2) {
                                    actorX[k] += (actorVelX[k] >> 2);
                                    actorY[k] += (actorVelY[k] >> 2);
                                } else {
                                    actorX[k] += actorVelX[k];
                                    actorY[k] += actorVelY[k];
                                }
                                // Half of readTile's value for the platform sets how far from the
                                // platform's center an actor may walk before it steps off the
                                // edge, is snapped to that edge and falls.
                                i = readTile(cameraY[n]) / 2;
                                if (actorSubtype[k] == 2) {
                                    m = (actorVelX[k] * actorTimer[k]) >> 2;
                                } else {
                                    m = actorVelX[k] * actorTimer[k];
                                }
                                if (Math.abs(m) >= i) {
                                    actorX[k] = (actorVelX[k] > 0) ? attackPower[n] + i : attackPower[n] - i;
                                    actorVelX[k] = 0;
                                    actorVelY[k] = colX[7];
                                    actorTarget[k] = 0;
                                    actorTimer[k] = 0;
                                    actorPhase[k] = 2;
                                }
                                break;
                            }
                        }

                        // Bounce off the side walls
                        if (actorX[k] < minX) {
                            // Wall contact reverses the walk. If more than colX[21] frames have
                            // passed since the last jump from this wall, the actor jumps up
                            // instead (phase 5); alphaLimit times the left wall and cameraY2 the
                            // right one.
                            actorX[k] = minX;
                            actorVelX[k] = -actorVelX[k];
                            if (super.frameCount > alphaLimit + colX[21]) {
                                alphaLimit = super.frameCount;
                                actorVelX[k] = 0;
                                actorVelY[k] = -colX[8];
                                actorTimer[k] = 0;
                                actorPhase[k] = 5;
                            }
                        }

                        if (actorX[k] > endX) {
                            actorX[k] = endX;
                            actorVelX[k] = -actorVelX[k];
                            if (super.frameCount > cameraY2 + colX[21]) {
                                cameraY2 = super.frameCount;
                                actorVelX[k] = 0;
                                actorVelY[k] = -colX[8];
                                actorTimer[k] = 0;
                                actorPhase[k] = 5;
                            }
                        }

                        // Crossing the middle of the screen on the floor
                        if (actorY[k] == floorY && ((actorX[k] < GameCanvas.screenWidth / 2 && actorX[k] + actorVelX[k] >= GameCanvas.screenWidth / 2) || (actorX[k] > GameCanvas.screenWidth / 2 && actorX[k] + actorVelX[k] <= GameCanvas.screenWidth / 2))) {
                            // Triggers when a floor walker's next step would cross the screen's
                            // center. It applies after the colX[20] cooldown shared through
                            // cameraZ, or at once for the dragged actor, and sends the actor to
                            // drop onto the cursorX node.
                            if (super.frameCount > cameraZ + colX[20] || k == dragEntity) {
                                cameraZ = super.frameCount;
                                actorTarget[k] = cursorX;
                                actorVelX[k] = 0;
                                actorVelY[k] = (actorSubtype[k] == 2) ? colX[17] : colX[6];
                                actorX[k] = attackPower[actorTarget[k]];
                                actorTimer[k] = 0;
                                actorPhase[k] = 1;
                            }
                        }
                        break;
                    case 1:
                        // Dropping down onto the target
                        actorTimer[k]++;
                        // Drop frames alternate between 9 and 10, and x stays locked to the
                        // target's center during the drop.
                        actorFrame[k] = 9 + actorTimer[k] % 2;
                        actorX[k] = attackPower[actorTarget[k]];
                        // l is the distance dropped from the target's top (defense minus
                        // entityHeights); once it covers entityHeights, the actor sits at defense.
                        if (actorSubtype[k] == 2) l = (actorTimer[k] * actorVelY[k]) >> 2;
                        else         l = actorTimer[k] * actorVelY[k];
                        actorY[k] = defense[actorTarget[k]] - entityHeights[actorTarget[k]] + l;
                        if (l >= entityHeights[actorTarget[k]]) {
                            actorY[k] = defense[actorTarget[k]];
                            switch (cameraX[actorTarget[k]]) {
                            case 1:
                                actorVelX[k] = (actorSubtype[k] == 2) ? colX[16] : colX[2];
                                actorVelY[k] = 0;
                                actorY[k] = defense[actorTarget[k]];
                                // The node's label sets the walking direction: 0 keeps the
                                // positive speed, 1 reverses it, and 2 picks at random.
                                switch (entityLabels[actorTarget[k]]) {
                                    case 0: break;
                                    case 1: actorVelX[k] = -actorVelX[k]; break;
                                    case 2: if (randomBelow(2) == 0) actorVelX[k] = -actorVelX[k]; break;
                                }
                                actorTimer[k] = 0;
                                actorPhase[k] = 0;
                                // Until either side has reached its target count, each arrival on
                                // the cursorX node flips its label, so arrivals alternate between
                                // its two children; the sprite is redrawn at once to show the new
                                // label.
                                if (actorTarget[k] == cursorX && fadeTarget != leftCount && downCount != rightCount) {
                                    entityLabels[cursorX] = (entityLabels[cursorX] + 1) % 2;
                                    imageSets[6].drawFrame(canvasGraphics, attackPower[cursorX], defense[cursorX], 3, 0, entityLabels[cursorX]);
                                }
                                break;
                            case 2:
                                // The platform refuses the actor, which walks on, when one more
                                // weightStep would exceed colorTable, when a subtype 2 actor finds
                                // it empty, or while paused.
                                if ((entityAngles[actorTarget[k]] + weightStep > colorTable[actorTarget[k]] && actorSubtype[k] != 2) || (actorSubtype[k] == 2 && entityAngles[actorTarget[k]] == 0) || paused) {
                                    actorVelX[k] = (actorSubtype[k] == 2) ? colX[16] : colX[2];
                                    actorVelY[k] = 0;
                                    actorTimer[k] = 0;
                                    actorPhase[k] = 0;
                                } else {
                                    // A subtype 2 actor queues the platform's whole load to drop
                                    // and then falls from the platform itself in phase 8, which
                                    // never counts toward combo.
                                    if (actorSubtype[k] == 2) {
                                        grabbedPlatform = actorTarget[k];
                                        entityBadges[actorTarget[k]] = entityAngles[actorTarget[k]] >> 8;
                                        actorVelX[k] = 0;
                                        actorVelY[k] = colX[7];
                                        actorDelay[k] = 0;
                                        actorY[k] = defense[actorTarget[k]] + readTileAlt(cameraY[actorTarget[k]]);
                                        actorTimer[k] = 0;
                                        actorPhase[k] = 8;
                                        break;
                                    }

                                    // Land on the platform and add to its load
                                    entityAngles[actorTarget[k]] += weightStep;
                                    // Passes the same weightStep to the parent node through
                                    // addNodeValue.
                                    addNodeValue(nodeEdges[actorTarget[k]], weightStep);
                                    actorTimer[k] = 0;
                                    actorPhase[k] = 4;
                                    actorDelay[k] = 999;
                                    // When a side reaches its target count, the cursorX node's
                                    // label is pinned to 0 or 1 and redrawn, which ends the
                                    // alternation set on arrival.
                                    if (cooldowns[actorTarget[k]] == 0) {
                                        leftCount++;
                                        if (leftCount == fadeTarget) {
                                            entityLabels[cursorX] = 0;
                                            imageSets[6].drawFrame(canvasGraphics, attackPower[cursorX], defense[cursorX], 3, 0, entityLabels[cursorX]);
                                        }
                                    } else {
                                        rightCount++;
                                        if (rightCount == downCount) {
                                            entityLabels[cursorX] = 1;
                                            imageSets[6].drawFrame(canvasGraphics, attackPower[cursorX], defense[cursorX], 3, 0, entityLabels[cursorX]);
                                        }
                                    }
                                    grabbedPlatform = actorTarget[k];
                                    // finishLevel(true) runs when the settled count reaches
                                    // collectTarget; dropping off in phase 4 lowers collectedCount
                                    // again.
                                    collectedCount++;
                                    // Are all collected?
                                    if (collectedCount == collectTarget) finishLevel(true);
                                    dirty = true;
                                }
                                break;

                            default:
                                actorVelX[k] = 0;
                                actorVelY[k] = colX[7];
                                actorTarget[k] = 0;
                                actorTimer[k] = 0;
                                actorPhase[k] = 2;
                                break;
                            }
                        }
                        break;

                    case 2:
                    case 8:
                        // Falling
                        actorTimer[k]++;
                        // Falling frames alternate between 11 and 12. Gravity grows with time in
                        // the air: velY gains timer/4 each frame, which is 0 for frames 1 to 3, 1
                        // for frames 4 to 7 and 2 from frame 8.
                        actorFrame[k] = 11 + actorTimer[k] % 2;
                        actorX[k] += actorVelX[k];
                        actorY[k] += actorVelY[k];
                        actorVelY[k] += actorTimer[k] / 4;

                        // Hit the ground
                        if (actorY[k] >= baseYPos) {
                            // Only falls from phase 2 (walking off an edge or a node's end) count
                            // toward combo, and only with no dragged actor and while not paused;
                            // phase 8 falls from a platform do not.
                            if (dragEntity == 0 && !paused) {
                                if (actorPhase[k] == 2) {
                                    // medalTier must be non-zero, since a remainder by zero
                                    // throws. Every medalTier-th counted fall spawns a dragged
                                    // actor and, unless comboTimer is 1, raises colX[16] and
                                    // colX[17], the subtype 2 speeds.
                                    if ((++combo % medalTier) == 0) {
                                        if (super.lastKey == -1) {
                                            // Reduces to failed, or difficulty2 above 1.
                                            if ((!failed && difficulty2 > 1) || failed) {
                                                spawnDrag();
                                                colX[16] += (comboTimer == 1 ? 0 : 1);
                                                colX[17] += (comboTimer == 1 ? 0 : 1);
                                            }
                                        }
                                    }
                                }
                            }

                            // Snaps to the ground line so the landing pose starts from the same y,
                            // whatever the last fall step overshot.
                            actorY[k] = baseYPos;
                            actorVelY[k] = 0;
                            actorVelX[k] = 0;
                            actorDelay[k] = 0;
                            actorTimer[k] = 0;
                            actorPhase[k] = 3;
                        }
                        break;

                    case 3:
                        // Landed; then walk on or leave the screen sideways
                        actorTimer[k]++;
                        actorFrame[k] = 5 + actorTimer[k] % 4;
                        actorTarget[k] = 0;

                        // After three landing frames the actor turns toward the nearer side:
                        // paused or subtype 2 actors leave the screen (phase 9) and others walk
                        // back toward that wall (phase 0).
                        if (actorTimer[k] == 3) {
                            if (paused || actorSubtype[k] == 2) {
                                actorVelY[k] = 0;
                                actorVelX[k] = (actorX[k] < GameCanvas.screenWidth / 2) ? -colX[9] : colX[9];
                                actorTimer[k] = 0;
                                actorPhase[k] = 9;
                            } else {
                                actorVelX[k] = (actorX[k] < GameCanvas.screenWidth / 2) ? -colX[10] : colX[10];
                                actorVelY[k] = 0;
                                actorTimer[k] = 0;
                                actorPhase[k] = 0;
                            }
                        }
                        break;

                    case 4:
                        // Sitting on a platform; at most one drops off per frame
                        if (entityBadges[actorTarget[k]] > 0 && entityAngles[actorTarget[k]] > 0 && gravity2 == 0 && spatRiipponen == 0) {
                            // Drops happen only on frames that are a multiple of colX[18], which
                            // must be non-zero, and only after gravity2 has run out.
                            if (super.frameCount % colX[18] == 0) {
                                // Undoes exactly what landing added: the side and settled counts,
                                // one queued unit, the node's load and the value passed to its
                                // parent.
                                collectedCount--;
                                if (cooldowns[actorTarget[k]] == 0) leftCount--;
                                else rightCount--;
                                entityBadges[actorTarget[k]]--;
                                spatRiipponen = 1;
                                entityAngles[actorTarget[k]] -= weightStep;
                                addNodeValue(nodeEdges[actorTarget[k]], -weightStep);
                                // Queued units are cleared once the load is gone, so no drop is
                                // tried from an empty platform.
                                if (entityAngles[actorTarget[k]] == 0) {
                                    entityBadges[actorTarget[k]] = 0;
                                }
                                actorVelX[k] = 0;
                                actorVelY[k] = colX[7];
                                actorDelay[k] = 0;
                                actorY[k] = defense[actorTarget[k]] + readTileAlt(cameraY[actorTarget[k]]);
                                actorTimer[k] = 0;
                                actorPhase[k] = 8;
                                dirty = true;
                            }
                        }
                        break;

                    case 5:
                        // Jumping back up after hitting a wall
                        actorTimer[k]++;
                        actorFrame[k] = 0;
                        actorX[k] += actorVelX[k];
                        actorY[k] += actorVelY[k];
                        if (actorY[k] <= floorY) {
                            actorY[k] = floorY;
                            actorVelX[k] = colX[11];
                            // On reaching the floor the actor walks back toward the center at
                            // colX[11].
                            actorVelX[k] *= (actorX[k] < GameCanvas.screenWidth / 2 ? 1 : -1);
                            actorVelY[k] = 0;
                            actorTimer[k] = 0;
                            actorPhase[k] = 0;
                        }
                        break;

                    case 6:
                        actorTimer[k]++;
                        actorFrame[k] = 1 + actorTimer[k] % 4;
                        actorX[k] += actorVelX[k];
                        actorY[k] += actorVelY[k];
                        // Walks until it passes the center, then takes up normal walking.
                        if ((actorVelX[k] > 0 && actorX[k] > GameCanvas.screenWidth / 2) || (actorVelX[k] < 0 && actorX[k] < GameCanvas.screenWidth / 2)) {
                            actorTimer[k] = 0;
                            actorPhase[k] = 0;
                        }
                        break;

                    case 9:
                        // Leaving the screen
                        actorTimer[k]++;
                        actorFrame[k] = 1 + actorTimer[k] % 4;
                        actorX[k] += actorVelX[k];
                        actorY[k] += actorVelY[k];
                        // 20 pixels past either edge, clearNodeLinks runs for the slot, a dragged
                        // actor is released, and bossHealth, if positive, drops by one.
                        if (actorX[k] < -20 || actorX[k] > GameCanvas.screenWidth + 20) {
                            clearNodeLinks(k);
                            if (k == dragEntity) releaseDrag();
                            if (bossHealth > 0) bossHealth--;
                        }
                        break;

                    case 10:
                        // Carrying another actor until the limit is reached
                        actorTimer[k]++;
                        actorFrame[k] = 1 + actorTimer[k] % 4;
                        actorX[k] += actorVelX[k];
                        actorY[k] += actorVelY[k];
                        if (actorTarget[k] != 0) {
                            // The carried actor's coordinates are stored shifted left by 8, while
                            // the carrier's are not; its y is lifted by the height of the
                            // carrier's frame from image set 3 or 4.
                            actorX[actorTarget[k]] = (actorX[k]) << 8;
                            actorY[actorTarget[k]] = (actorY[k] - imageSets[actorSubtype[k] == 0 ? 3 : 4].getFrameHeight(0) + 1) << 8;
                        }
                        // Past actorLimitX, the carried actor is thrown at 512 sideways in the
                        // walking direction and 512 upward, both actors drop the link, and the
                        // carrier turns round and leaves.
                        if ((actorVelX[k] > 0 && actorX[k] > actorLimitX[k]) || (actorVelX[k] < 0 && actorX[k] < actorLimitX[k])) {
                            actorVelX[actorTarget[k]] = (actorVelX[k]>0 ? 512 : -512);
                            actorVelY[actorTarget[k]] = -512;
                            actorTarget[actorTarget[k]] = 0;
                            actorTarget[k] = 0;
                            actorVelX[k] = -actorVelX[k];
                            actorTimer[k] = 0;
                            actorPhase[k] = 9;
                        }
                        break;

                    case 11:
                        actorTarget[k] = 0;
                        actorTimer[k] = 0;
                        actorPhase[k] = 11;
                        break;
                    }
                    break;

                case 2:
                    // Particle that slows down and expires
                    if (--actorTimer[k] <= 0) {
                        // actorTimer is the remaining lifetime; at zero the slot is freed by
                        // setting its kind to 0.
                        actorTimer[k] = 0;
                        actorKind[k] = 0;
                        break;
                    }
                    // The previous position is kept in effectX and effectY before the move.
                    effectX[k] = actorX[k];
                    effectY[k] = actorY[k];
                    actorX[k] += actorVelX[k];
                    actorY[k] += actorVelY[k];
                    // Each frame keeps about 90% of the velocity (25/256 is lost); for example,
                    // 1000 becomes 903.
                    actorVelX[k] -= (actorVelX[k] * 25) >> 8;
                    actorVelY[k] -= (actorVelY[k] * 25) >> 8;
                    // Negative subtypes also fall under gravity. Subtype -2 bursts at the top of
                    // its arc, once velY stops being negative, by calling spawnEffect with
                    // actorPhase and actorLimitX, and then frees its slot.
                    if (actorSubtype[k] < 0) actorVelY[k] += 25;
                    if (actorSubtype[k] == -2 && actorVelY[k] >= 0) {
                        spawnEffect(actorPhase[k], actorX[k], actorY[k], actorLimitX[k]);
                        actorTimer[k] = 0;
                        actorKind[k] = 0;
                    }
                    break;

                case 3:
                    actorTimer[k]++;
                    switch (actorPhase[k]) {
                    case 0:
                        // Rising with a sideways wobble
                        actorX[k] = actorVelX[k] + (((sin(actorTimer[k] << 2) * colX[12]) >> 12) << 8);
                        actorY[k] += actorVelY[k];
                        actorFrame[k] = (actorTimer[k] >> 2) % 3;
                        if (actorVelY[k] > -colX[13]) actorVelY[k] -= colX[14];
                        break;

                    case 1:
                        // Plays frames from 3 onward, stepping every colX[19] frames, for five
                        // frames, then starts rising.
                        if (actorTimer[k] < 5) {
                            actorFrame[k] = 3 + (actorTimer[k] / colX[19]);
                        } else {
                            actorTimer[k] = 0;
                            actorPhase[k] = 0;
                        }
                        break;

                    case 2:
                        // Move in six substeps, checking for a hit on the dragged actor
                        m = actorVelX[k] / 6;
                        l = actorVelY[k] / 6;
                        for (n = 0; n < 6; n++) {
                            actorX[k] += m;
                            actorY[k] += l;
                            actorFrame[k] = (actorTimer[k] >> 2) % 3;
                            // The hit box is 16 pixels square from this actor's pixel position and
                            // is tested against a point 7 pixels below the dragged actor's y;
                            // splitEntity may run in several substeps of one frame.
                            if (dragEntity != 0 && actorPhase[dragEntity] != 7 && actorPhase[dragEntity] != 8 &&
                                    (actorX[dragEntity] >= (actorX[k] >> 8)) &&
                                    (actorY[dragEntity] + 7 >= (actorY[k] >> 8)) &&
                                    (actorX[dragEntity] <= (actorX[k] >> 8) + 15) &&
                                    (actorY[dragEntity] + 7 <= (actorY[k] >> 8) + 15)
                                    ) {
                                splitEntity(k);
                            }
                        }
                        break;
                    }
                    // Above the top of the screen, clearNodeLinks runs for the slot, after the
                    // dragged actor is released if this one carries it.
                    if (actorY[k] < 0) {
                        if (dragEntity != 0 && actorTarget[k] == dragEntity) {
                            releaseDrag();
                        }
                        clearNodeLinks(k);
                    }
                    // A carried actor follows this one's position, converted to pixels.
                    if (dragEntity != 0 && actorTarget[k] == dragEntity) {
                        actorX[dragEntity] = actorX[k] >> 8;
                        actorY[dragEntity] = actorY[k] >> 8;
                    }
                    break;

                case 4:
                    actorTimer[k]++;

                    // Animation step between the start and end box
                    i = 0;
                    // i is the step from the start box toward the end box: it grows in phase 0,
                    // shrinks in phase 1 and stays 0 in phase 2.
                    switch (actorPhase[k]) {
                    case 0:
                        i = actorTimer[k];
                        break;
                    case 1:
                        i = animLength - actorTimer[k];
                        // When the closing animation ends, the slot is freed, the menu is
                        // released, and a kind 3 actor in phase 1 starts in the first free slot
                        // from 1, at the box's bottom center.
                        if (actorTimer[k] == animLength) {
                            actorKind[k] = 0;
                            activeMenu = 0;
                            for (l = 1; l < entityCount; l++) {
                                if (actorKind[l] == 0) {
                                    actorKind[l] = 3;
                                    actorX[l] = actorX[k] + effectX[k] / 2;
                                    actorY[l] = actorY[k] + effectY[k];
                                    actorVelX[l] = actorX[l];
                                    actorVelY[l] = colX[14];
                                    actorTimer[l] = 0;
                                    actorPhase[l] = 1;
                                    break;
                                }
                            }
                            // continue skips the interpolation below, since this slot is no longer
                            // a box.
                            continue;
                        }
                        break;
                    case 2:
                        // Waits until timer times colX[3] exceeds the height of image set 2's
                        // continuesLeft frame plus 36, then opens again from phase 0.
                        if ((actorTimer[k] * colX[3]) > imageSets[2].getFrameHeight(continuesLeft) + 36) {
                            actorTimer[k] = 0;
                            actorPhase[k] = 0;
                        }
                        break;
                    }
                    // Linear interpolation over animLength frames, which must be non-zero: with
                    // animLength 10 and i 5, the box sits halfway from (boxLeft, boxRight) to
                    // (boxX, endY).
                    if (actorTimer[k] <= animLength) {
                        actorX[k] = (boxLeft << 8) + (((i * (boxX - boxLeft)) << 8) / animLength);
                        actorY[k] = (boxRight << 8) + (((i * (endY - boxRight)) << 8) / animLength);
                        // 3840 is 15 << 8, so the size runs from 15 pixels at i = 0 to boxWidth
                        // and boxContentWidth when i equals animLength.
                        effectX[k] = 3840 + ((i * (boxWidth - 15)) << 8) / animLength;
                        effectY[k] = 3840 + ((i * (boxContentWidth - 15)) << 8) / animLength;
                    }
                    break;

                case 5:
                    actorTimer[k]++;
                    actorX[k] += actorVelX[k];
                    actorY[k] += actorVelY[k];
                    break;

                case 6:
                    actorTimer[k]++;
                    actorX[k] += actorVelX[k];
                    actorY[k] += actorVelY[k];
                    switch (actorPhase[k]) {
                    case 0:
                        // Phase 0 makes cameraX2 swing around 64 with frameCount; the division by
                        // 3 happens before the shift.
                        cameraX2 = 64+((sin(super.frameCount*colX[15])*64)/3>>12);
                        break;
                    case 1:
                        // Rising past the screen's bottom edge parks the actor there and calls
                        // showHelp(0, 4) when lastKey is -1; sinking more than one frame height of
                        // image set 12 below that edge runs clearNodeLinks on the slot held in
                        // dialogIndex.
                        if (actorVelY[k] < 0 && actorY[k] < GameCanvas.screenHeight) {
                            actorY[k] = GameCanvas.screenHeight;
                            actorVelY[k] = 0;
                            actorTimer[k] = 0;
                            actorPhase[k] = 0;
                            if (super.lastKey == -1) showHelp(0, 4);
                        } else if (actorVelY[k] > 0 && actorY[k] > GameCanvas.screenHeight + imageSets[12].getFrameHeight(0) ) {
                            // Moved out below the screen
                            clearNodeLinks(dialogIndex);
                            dialogIndex = 0;
                        }
                        break;
                    }
                    break;

                case 7:
                    actorTimer[k]++;
                    actorFrame[k] = 0;
                    // Moves twice per frame when phase is non-zero.
                    for (int speed = 0; speed < ((phase == 0) ? 1 : 2); speed++) {
                        actorX[k] += actorVelX[k];
                        actorY[k] += actorVelY[k];
                        if (actorTarget[k] == 0) {
                            // Untethered motion keeps 12/13 of the sideways speed and gains 76 of
                            // downward speed per step.
                            actorVelX[k] = (actorVelX[k] * 12) / 13;
                            actorVelY[k] += 76;
                        }
                        // With lastKey 5 and nothing held, actors fall through the floor;
                        // otherwise they rest on baseYPos, compared in the same units shifted left
                        // by 8.
                        if ((super.lastKey != -1 && super.lastKey == 5) && !isHeld) {
                            // Falling off the bottom appends its character to the message
                            if (actorY[k] > (GameCanvas.screenHeight << 8)) {
                                // The subtype is taken as a character code.
                                messageText += (char)actorSubtype[k];
                                clearNodeLinks(k);
                            }
                        } else {
                            if (actorY[k] > (baseYPos << 8)) {
                                actorY[k] = (baseYPos << 8);
                                actorVelX[k] = 0;
                                actorVelY[k] = 0;
                            }
                        }
                    }
                    break;

                default: break;
            }
        }
    }

    /**
     * Runs one frame in a fixed order: updateSwings, then layoutNode for the cursorX node with
     * cameraX3 and cameraY3, then updateHits, then the frame counters.
     */
    private void updateFrame() {
        // Update angles and physics
        updateSwings();

        layoutNode(cursorX, cameraX3, cameraY3);

        updateHits();

        // Help 2 shows on the single frame where frameCount equals frameRate/2, and only with
        // lastKey -1, difficulty2 equal to 1 and not failed.
        if (super.frameCount == super.frameRate/2 && super.lastKey == -1 && difficulty2 == 1 && !failed) {
            showHelp(0, 2);
        }
        // Update timers
        animTick++;
        // The end of the delay after an imbalance marks the screen dirty.
        if (alertTimer > 0) {
            alertTimer--;
            if (alertTimer == 0) {
                dirty = true;
            }
        }
        // When cursorY2 runs out, the tolerance returns to badIconFrame.
        if (cursorY2 > 0) {
            cursorY2--;
            if (cursorY2 == 0) {
                goodIconFrame = badIconFrame;
            }
        }
    }
    
}
