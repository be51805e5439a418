public final class GameLogic extends GameState {

	private static void drawStageIntro() {
		showStageMessage();

		if (stageVariant == 0) {
			sprites[39].drawFrame(graphics, 37, 120, 160, Painter.anchors[2]);
		} else {
			sprites[39].drawFrame(graphics, 38, 120, 160, Painter.anchors[2]);
		}


		fillBox(graphics, 0, 230, 240, 2, 0xFFffff);

		if (screenReady) {
			if (result == -1) {
				drawText(getText(524)
						+ (introActors[currentActor - 1][8] + 1), 120, 210, 4112, 0);
			}

				if (stageVariant == 0) {
					GameScreens
							.drawOption(
									getText(551), 45,
									false);
				} else {
					GameScreens
							.drawOption(
									getText(552), 45,
									false);
				}
			

			for (int i = 0; i < letters.length; i++) {
				int color = 5;
				if (i == selectedLetter - 1) {
					color = 9;
				}
				// A selection of 100 means no letter is highlighted.
				if (selectedLetter == 100) {
					color = 5;
				}
				char c = letters[i];
				int cx = (int) (45 + i * (letterSpacing + 18));
				int cy = (int) ((242) + letterOffsetY);
				// the second row starts after five letters
				if (i > 4) {
					cy += 30;
					cx -= 5 * (letterSpacing + 18);
				}

				fillBox(graphics, cx - 15, cy - 8, 28, 28, 0x8FE3F5);
				graphics.setColor(0, 73, 134);
				graphics.drawRect(cx - 15, cy - 8, 28, 28);
				drawText("" + c, cx, cy, 0x1010 | color, 0);
			}
			for (int i = 0; i < introActors.length; i++) {

				if (introActors[i][6] < 0) {
					continue;
				}
				
				introActors[i][0] += introActors[i][5];

				// Fixed-point x is clamped to 23..217 and its speed reversed, so the actor bounces
				// between those screen columns.
				if (introActors[i][0] <= Rng.toFixed(23)) {
					introActors[i][0] = Rng.toFixed(23);
					introActors[i][5] = -introActors[i][5];
				}
				if (introActors[i][0] >= Rng.toFixed(217)) {
					introActors[i][0] = Rng.toFixed(217);
					introActors[i][5] = -introActors[i][5];
				}

				int ax = Rng.fromFixed(introActors[i][0]);

				// The path index is read before it advances, so this frame draws with the old
				// entry; the bounds checks below keep the next read inside actorPaths[i].
				int mode = actorPaths[i][introActors[i][4]];

				introActors[i][4] += introActors[i][1];

				// Stepping past either end reverses direction and reflects the index one step
				// inward (1 or length-2), so a path needs at least two entries.
				if (introActors[i][4] < 0) {
					introActors[i][1] = -introActors[i][1];
					introActors[i][4] = 1;
				}

				if (introActors[i][4] >= actorPaths[i].length) {
					introActors[i][1] = -introActors[i][1];
					introActors[i][4] = actorPaths[i].length - 2;
				}

				int ox = (int) (introActors[i][6]);
				int dx = (int) (10 + introActors[i][8]);
				int dy = ax;
				// Slots 1..3 of column 6 with column 2 equal to 1 shift to frames 4 later and move
				// the overlay 9 pixels right.
				if ((introActors[i][2] == 1) && introActors[i][6] <= 3) {
					ox += 4;
					dx += 9;
				}

				int oy = sprites[39].frameAt(ox, introActors[i][7]);
				sprites[39].setAlpha(255);
				graphics.setClip(0, 0, 240, 320);
				sprites[39].drawAnimationFrame(graphics, ox, oy, ax, mode, Painter.anchors[0]);
				if (introActors[i][6] != 8) {
					sprites[39].drawFrame(graphics, dx, dy, mode, Painter.anchors[0]);
				}
				graphics.setClip(0, 0, 240, 320);

				// The frame counter wraps at the length of the current animation, so it stays a
				// valid frame for ox.
				introActors[i][7] = (introActors[i][7] + 1) % sprites[39].frameCount(ox);

				// Slots 0 and 1 toggle: reaching path index 1 while moving forward restarts slot
				// 1, and frame 8 of slot 1 drops back to slot 0.
				if (introActors[i][6] <= 1) {
					if (introActors[i][4] == 1 && introActors[i][1] == 1) {
						introActors[i][6] = 1;
						introActors[i][7] = 0;
					}
					if (introActors[i][7] == 8 && introActors[i][6] == 1) {
						introActors[i][7] = 0;
						introActors[i][6] = 0;
					}
				}

				// Slot 8 plays once; after its last frame column 6 becomes -1 and the actor is
				// skipped from then on.
				if (introActors[i][6] == 8
						&& (introActors[i][7]) == (sprites[39].frameCount(8) - 1)) {
					introActors[i][6] = -1;
				}
			}
		}

		GameScreens.drawFooter();
		GameScreens.drawSoftKeys(-1, -1);
	}

	/**
	 * Greedy split: with sizes {1,3,5} and dy 9 the parts are 5, 3, 1 and the count 3 is returned.
	 * At least one part is always added, even when dy is zero or below.
	 */
	private static int fillParts(int dy, int[] y, boolean dflip) {
		int i = 0;
		int hp;
		
		do {
			int id = 0;
			hp = 0;
			// take the largest part size that still fits
			for (int o = 0; o < partSizes.length; o++) {
				// If no size fits, hp stays 0 and dy never shrinks, so the loop only ends when the
				// smallest size is at most the remainder.
				if (hp < partSizes[o] && partSizes[o] <= dy) {
					hp = partSizes[o];
					id = o;
				}
			}

			addPart(y, i, id, dflip);
			i++;
			dy -= hp;
		} while (dy > 0);

		return i;
	}

	public static void setupLevel() {
		int[][] stageInfo = (int[][]) resources[27];
		int[] p = stageInfo[level];

		int ky = p[0];
		int kh = ky + p[1];
		
		leftParts = new int[60];
		rightParts = new int[60];

		int dy;
		// Totals are drawn from ky..kh until isValidTotal accepts one; a range with no valid total
		// never ends.
		do {
			dy = Rng.range(ky, kh);
		} while (!isValidTotal(dy));
		
		int other;
		// The second total must differ from the first so largerSide always has a strict answer.
		do {
			other = Rng.range(ky, kh);
		} while (other == dy || !isValidTotal(other));
		

		leftPartCount = fillParts(dy, leftParts, false);
		rightPartCount = fillParts(other, rightParts, true);

		if (p[2] > 0) {
			boolean o = Rng.range(0, 100) < 50;
			if (o) {
				leftPartCount = extendParts(leftParts, leftPartCount, false);
			} else {
				rightPartCount = extendParts(rightParts, rightPartCount, true);
			}
		}

		if (p[3] > 0) {
			shuffleParts(leftParts, leftPartCount);
			shuffleParts(rightParts, rightPartCount);
		}

		roundTime = p[4] * 1000;
		extraTime = p[5] * 1000;
		answered = false;
		// 0 means the left side holds the larger total.
		largerSide = dy > other ? 0 : 1;

		choice = 0;
		phase = 0;
		startRound();
	}

	public static void updateParticles() {
		// Only the parts of the smaller side move.
		int[] y = largerSide == 0 ? rightParts : leftParts;
		int uy = largerSide == 0 ? rightPartCount : leftPartCount;

		// six values per part: position, velocity and gravity step
		for (int i = 0; i < uy; i++) {
			// Entry offsets: +1 x, +2 y, +3 x speed, +4 y speed.
			int di = i * 6;
			y[di + 1] += y[di + 3];
			y[di + 2] += y[di + 4];
			y[di + 4] += 5;

			// At the floor y 270 the vertical speed reverses at two thirds: 30 becomes -20. The
			// horizontal speed becomes 8..32 pointing away from the centre column 120.
			if (y[di + 2] > 270) {
				y[di + 2] = 270;
				y[di + 4] = (-y[di + 4] << 1) / 3;

				int oi = (int) (Rng.range(8, 32));
				y[di + 3] = y[di + 1] < 120 ? -oi : oi;
			}
		}
	}

	private static void buildLayout() {
		grid = new int[5][4];
		
		// Path length and hint count fall and the step delay shortens as the level rises; level 5
		// gives 4 steps, 4 visible, 500 ms.
		if (level < 12) {
			pathLength = 4;
			visibleSteps = pathLength - level / 12;
			stepDelay = 600 - 20 * level;
		} else if (level < 37) {
			pathLength = 5;
			
			if (level > 29) {
				visibleSteps = 3;
				stepDelay = 260;
			} else {
				visibleSteps = pathLength - (level - 12) / 9;
				stepDelay = 500 - 15 * (level - 12);	
			}

		} else if (level < 53) {
			pathLength = 6;
			visibleSteps = pathLength - (level - 37) / 6;
			stepDelay = 500 - 10 * (level - 37);
		} else if (level < 69) {
			pathLength = 7;
			visibleSteps = pathLength - (level - 53) / 4;
			stepDelay = 400 - 10 * (level - 53);
		} else if (level < 84) {
			pathLength = 8;
			visibleSteps = pathLength - (level - 69) / 3;
			stepDelay = 300 - 5 * (level - 69);
		} else {
			pathLength = 9;
			visibleSteps = pathLength - (level - 84) / 2;
			stepDelay = 200;
		}

		// Entry 0 is the start cell; entries 1..pathLength are the steps in order.
		pathSteps = new int[pathLength+1][5];
		
		board = new int[9][7][2]; 
		
		minX = 0;
		minY = 0;
		maxX = 0;
		maxY = 0;
		
		// Starting in the middle of the 9x7 board lets the walk reach any side of the 5x4 window.
		cursorX = (4);
		maxX = 4;
		minX = 4;

		cursorY = (3);
		maxY = 3;
		minY = 3;
	
		// 100 marks the start cell, which no step number can equal.
		board[cursorX][cursorY][0] = 100;

		// random walk that stays inside a 5x4 window
		for (int i = 0; i < pathLength; i++) {
			int ol = i + 1;

			// Offsets in pairs: left, up, right, down, for directions 0..3.
			int[] c = {-1, 0, 0, -1, 1, 0, 0, 1};
			int d = 0;
			int imx = 0;
			int imy = 0;

			do {
				 d = Rng.rangeInclusive(0, 3);

				imx = cursorX + c[d << 1];
				imy = cursorY + c[(d << 1) + 1];
			} while (imx >= 9 || imy >= 7 || imx < 0 || imy < 0 ||
							(imx - minX) > 4 || (imy - minY) > 3 ||
							(maxX - imx) > 4 || (maxY - imy) > 3 || 
							board[imx][imy][0] > 0);

			if (minX > imx) {
				minX = imx;
			}
			if (minY > imy) {
				minY = imy;
			}
	
			if (imx > maxX) {
				maxX = imx;
			}
			if (imy > maxY) {
				maxY = imy;
			}
			
			// Stored directions are 2..5, matching the key codes read in updateGame2.
			d = d + 2;
			
			cursorX = imx;
			cursorY = imy;
					
			board[cursorX][cursorY][0] = ol;
			board[cursorX][cursorY][1] = d;
		}

		for (int y = 0; y < 5; y++) {
			for (int x = 0; x < 4; x++) {
				
				// grid is indexed [column][row] over the window from minX, minY.
				grid[y][x] = board[minX+y][minY+x][0];
				
				if (grid[y][x] > 0) {
					
					if (grid[y][x] == 100) {
						pathSteps[0][0] = y;
						pathSteps[0][1] = x;
						pathSteps[0][2] = 1;
						pathSteps[0][3] = 12;	
					} else {
						int d = board[minX+y][minY+x][1];
						
						pathSteps[grid[y][x]][0] = y;
						pathSteps[grid[y][x]][1] = x;
						pathSteps[grid[y][x]][2] = d;
						// Direction d uses animation group (d-2)*3 and starts at its appearing
						// animation, offset 1.
						pathSteps[grid[y][x]][3] = 1 + (d-2) * 3;
						
					}
				}				
			}
		}
		
		for (int x = 0; x < 4; x++) {
			for (int y = 0; y < 5; y++) {
				if (grid[y][x] == 100) {
					System.out.print("S");
				} else {
					System.out.print(""+grid[y][x]);
				}
				
			}	
		}
		
		currentStep = 0;
		elapsed = 0;
		phase = 0;
	}

	public static void updateGame2() {
		
		if (initPending) {
			prepareGameScreen();
		}
		
		if (newLevel) {			
			
			GameScreens.updateLevelValue();
			buildLayout();
			prepareGameScreen();
			newLevel = false;
		}
	
		if (GameScreens.exitRequested()) {
			setState(12);
		}

		switch (phase) {
		case 0:

			elapsed += frameDelta;
			
			if (elapsed > 1000 && currentStep == 0) {
				currentStep = 1;
			}
			
			// A new step is revealed every stepDelay ms after the first second, until the last
			// entry.
			if (currentStep > 0 && elapsed > (1000 + currentStep * stepDelay) && currentStep < pathSteps.length - 1) {
				currentStep++;
			}
			
			// Once more than visibleSteps steps are shown, the oldest still-visible one switches
			// to its vanishing animation (offset 2).
			if (currentStep > visibleSteps && pathSteps[currentStep-visibleSteps][3] >= 0) {
				int os = pathSteps[currentStep-visibleSteps][3] / 3;
				pathSteps[currentStep-visibleSteps][3] = os * 3 + 2;
				pathSteps[currentStep-visibleSteps][4] = 0;
			}
			
			// The last step is shown and on frame 4, so every entry resets to appearing and input
			// begins.
			if (currentStep == pathSteps.length - 1 && pathSteps[currentStep][3] % 3 == 0 &&  pathSteps[currentStep][4] == 4) {
				
				phase = 1;
				for (int o = 1; o < pathSteps.length; o++) {
					pathSteps[o][3] = 1 + (pathSteps[o][2] - 2) * 3;
					pathSteps[o][4] = 0;	
				}
				currentStep = 0;
				waitTime = 0;
			}

			if (touchedItem != null && touchedItem.index != 201) {
				touchedItem = null;
			}

			break;
		case 1:
			GameScreens.accumulateTime();
			
			int mx = -1;
			
			if (touchedItem != null && touchedItem.index < 201) {
				mx = touchedItem.index;
				touchedItem = null;
			}
			

			
			if (isKeyPressed(8200)) {
				mx = 5;
			}
			
			if (isKeyPressed(516)) {
				mx = 2;
			}
			if (isKeyPressed(130)) {
				mx = 3;
			}
			if (isKeyPressed(2049)) {
				mx = 4;
			}
			
			if (mx > 0) {
					// Any wrong direction ends the round as a loss; a right one on the last step
					// is a win.
					if (pathSteps[currentStep+1][2] != mx) {
						result = -1;
						setState(11);
					} else {
				
						if (currentStep == pathSteps.length - 2) {
							result = 1;
							setState(11);
						}
					
						currentStep++;
				}
			}
			
			break;
		}
	}

	private static void drawBoard() {
		showStageMessage();

		if (screenReady) {
		
		if (result == 0) {
			sprites[47].drawFrame(graphics, 0, 120, 120, 0);
			sprites[47].drawFrame(graphics, 1, 220, 200, 0);
			sprites[47].drawFrame(graphics, 2, 120, 300, 0);
			sprites[47].drawFrame(graphics, 3, 20, 200, 0);

			for (int y = 0; y < 5; y++) {
				for (int x = 0; x < 4; x++) {
					
					sprites[40].drawFrame(graphics, 0,	Tables.cellPositions[0][y], Tables.cellPositions[1][x], 0);

					
					if (grid[y][x] == 100) {
						
						int fr = sprites[40].frameAt(pathSteps[0][3], pathSteps[0][4]);
						sprites[40].drawAnimationFrame(graphics, pathSteps[0][3], fr, Tables.cellPositions[0][y], Tables.cellPositions[1][x], Painter.anchors[0]);
						pathSteps[0][4] = (pathSteps[0][4] + 1) % sprites[40].frameCount(pathSteps[0][3]);
						
					} else if (grid[y][x] > 0 && grid[y][x] <= currentStep) {
					
						int oId = grid[y][x];
						
						if (pathSteps[oId][3] < 0) {
							continue;
						}
						
						int fr = sprites[40].frameAt(pathSteps[oId][3], pathSteps[oId][4]);
						sprites[40].drawAnimationFrame(graphics, pathSteps[oId][3], fr, Tables.cellPositions[0][y], Tables.cellPositions[1][x], Painter.anchors[0]);
		
						// animations come in groups of three: shown, appearing, vanishing
						if (pathSteps[oId][3] % 3 == 1 && pathSteps[oId][4] == sprites[40].frameCount(pathSteps[oId][3])-1) {
							pathSteps[oId][3]--;
							pathSteps[oId][4] = 0;
						} else 
						if (pathSteps[oId][3] % 3 == 2 && pathSteps[oId][4] == sprites[40].frameCount(pathSteps[oId][3])-1) {
							pathSteps[oId][3] = -1;
						} else {
							pathSteps[oId][4] = (pathSteps[oId][4] + 1) % sprites[40].frameCount(pathSteps[oId][3]);
						}
					
					}	
				}
			}
		}
		
		switch (phase) {
		case 0:
			GameScreens
			.drawOption(
					getText(554), 59,
					false);
			break;
		case 1:
			GameScreens
			.drawOption(
					getText(555), 59,
					false);
			
			break;
		}
		
		
		
		if (result != 0) {
			
			int fr = 0;
			
			for (int y = 0; y < 5; y++) {
				for (int x = 0; x < 4; x++) {
					
					sprites[40].drawFrame(graphics, 0,	Tables.cellPositions[0][y], Tables.cellPositions[1][x], 0);
		
					
					if (grid[y][x] == 100) {
					
						fr = sprites[40].frameAt(pathSteps[0][3], pathSteps[0][4]);
						sprites[40].drawAnimationFrame(graphics, pathSteps[0][3], fr, Tables.cellPositions[0][y], Tables.cellPositions[1][x], Painter.anchors[0]);
						pathSteps[0][4] = (pathSteps[0][4] + 1) % sprites[40].frameCount(pathSteps[0][3]);
						
					} else if (grid[y][x] > 0) {
					
						 // After the round each step is drawn with frame 0 of its shown animation.
						 fr = (board[minX+y][minY+x][1] - 2) * 3;
						
						sprites[40].drawAnimationFrame(graphics, fr, 0, Tables.cellPositions[0][y], Tables.cellPositions[1][x], Painter.anchors[0]);
						
					}	
				}
			}
		}

		}

		GameScreens.drawFooter();
		GameScreens.drawSoftKeys(-1, -1);

	}

	public static void updateMenu2() {
		
		if (initPending) {
			prepareMenuScreen();
		}
		
		applyParams(menuItems, menuParams);

		updateMenu();

		showHint(415 + textBase, 0, 0);

		for (int i = 0; i < menuItems.length; i++) {
			
			// Every item is reset first so only the current touch stays highlighted.
			menuItems[i][8] = 0;
			menuItems[i][11] = 4112;
		}
		
		if (menuReset) {
			menuReset = false;
			menuItems[0][8] = 0;
			menuItems[0][11] = 4119;
		} else {
			
			if (touchedItem != null) {			
				menuItems[touchedItem.index][8] = 9;
				menuItems[touchedItem.index][11] = 4119;
			}
		}
		
		
		if (isKeyPressed(263184) || touchConfirmed && touchedItem != null) {
			
			touchConfirmed = false;
			
			// touchedItem is read without a null check; with the key pressed and no touch this
			// index lookup fails.
			if (touchedItem.index == 0) {
				touchedItem = null;
				setState(49);
				return;
			}
			
			if (touchedItem.index == 1) {
				touchedItem = null;
				openMenu(2);
				return;
			}
		}
	}

	public static void setFlags(int[] f) {
		// each id sets one bit; the flag words start at index 2
		for (int i = 0; i < f.length; i++) {
			// Id 37 sets bit 5 of flags[3].
			int bf = f[i] / 32;
			int bt = f[i] % 32;

			flags[bf + 2] |= (1 << bt);
		}
	}

	private static void configureSprite(int p, int id, int btm) {
		Painter[] s = sprites;

		// the low three bits select the setup mode, higher bits carry its options
		int f = btm & 0x7;
		// fA and fM are true when their bits are clear.
		boolean fA = (btm & 8) != 8;
		boolean fM = (btm & 0x1000) != 0x1000;
		int a = 0;
		int b = -1;
		int c = -1;

		if (f == 6) {
			// Mode 6 takes a palette index from bits 13..20; other modes take two colours from
			// bits 13..20 and 21..28.
			c = (btm >> 13) & 0xff;
		} else {
			a = (btm >> 13) & 0xff;
			b = (btm >> 21) & 0xff;
		}

		s[id].hidden = false;
		s[id].frameCache = null;

		if (f == 4) {
			s[id].hidden = true;
			return;
		}

		if (f == 0) {
			return;
		}

		if (fM) {
			a = 0;
			b = -1;
		}

		if (f == 1) {
			for (int i = 0; i < s[id].animationCount; i++) {
				// Without the all-animations flag, bit 4+i chooses animation i; skipped animations
				// lose their cached frames.
				if (!(fA || (btm & (16 << i)) != 0)) {
					if (s[id].frameCache != null) {
						s[id].frameCache[i] = null;
					}
					continue;
				}

				s[id].setColors(i, a, b, -1);
				s[id].prepareAnimation(i);
			}
		}

		if (f == 6) {
			if (c >= 0) {
				s[id].applyPalette(c);
			}
		}

		boolean fS = (btm & 0x400000) == 0x400000;

		// Setup is finished only when bit 22 is clear and no palette was given.
		if (!(fS || c != -1)) {
			s[id].finishSetup(f != 1);
		}
	}
}
