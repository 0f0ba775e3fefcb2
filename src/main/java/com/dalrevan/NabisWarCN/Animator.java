/*
 * Runs one transition at a time, picked by mode, through fields whose meaning shifts with the
 * mode: activeRows counts live rows in modes 1 and 2, counts down or up in 12 and 13, and is the
 * sweep's x position in 14 and 15. Modes 1 to 4 size black squares on the 32-pixel grid that init
 * builds, and paint moves them to mode 10 or 11 once the bottom-right cell fills; modes 12 to 15
 * make that switch in update instead. Modes 5 to 8 step a phase machine inside paint, whose stop
 * sets flag bit 2 for update to see. reset drops all three arrays, so any mode that uses them
 * needs init again.
 */
package com.dalrevan.NabisWarCN;

import app.draw.BitmapHolder;
import app.draw.Canvas;
import java.util.Random;

/**
 * Screen transition effects. init picks an effect by mode, update advances it and returns true
 * once it has ended, and paint draws it. Some modes also advance inside paint. screen and sprites
 * are static and must be set before paint runs.
 */
class Animator {
   static Canvas screen;
   static SpriteSheet sprites;
   static Random random = new Random();
   int activeRows;
   int colCount;
   int rowCount;
   /**
    * In modes 1 and 2, how many cells of each row have started growing; in modes 14 and 15, one
    * random 0 to 19 pixel offset per scanline.
    */
   int[] rowValues;
   /**
    * Square size in pixels per cell, indexed [row][col]; update adds cellSize per call, capped at
    * 32 only in modes 1 and 2.
    */
   int[][] cellValues;
   /**
    * cellOffsets[i] is i * 32, the pixel start of column or row i.
    */
   int[] cellOffsets;
   int mode;
   /**
    * State of the mode 5 to 8 machine in paint; phase 0 is idle and draws nothing.
    */
   public int phase;
   public int frameSize;
   public int drawWidth;
   public int drawHeight;
   public int originX;
   public int originY;
   public int stepGap;
   public int stepSpeed;
   public int fillColor;
   /**
    * Bound that travelled climbs to in the rising phases before stop is called.
    */
   public int travelLimit;
   public int travelled;
   /**
    * Bit 1 adds edge lines to the bars, bit 2 is set by stop and read by update, and bit 4 freezes
    * travelled while drawing goes on.
    */
   int flags;
   int lineColor;
   /**
    * Bottom edge the lower bar grows up from; the middle bar is centred on half of it.
    */
   int endY;
   /**
    * Growth per update for grid cells (8), or the sweep step (24) in modes 14 and 15.
    */
   int cellSize = 8;

   /**
    * Clamps stepGap to frameSize, then derives travelLimit: for frameSize 32, stepGap 10 and a
    * 240-pixel width it is (32 - 10) * (240 / 32 - 1) = 22 * 6 = 132. stepInit becomes stepSpeed,
    * and flags, lineColor and endY become 0. frameSize must not be 0, or the division throws.
    */
   void setup(int x, int y, int drawW, int drawH, int frameSize, int phase,
              int stepInit, int stepGap, int fillColor) {

      this.flags = 0;

      if (stepGap > frameSize) {
         stepGap = frameSize;
      }

      this.travelLimit = (frameSize - stepGap) * ((drawW / frameSize) - 1);

      this.frameSize = frameSize;

      setParams(x, y, drawW, drawH, phase, stepInit, stepGap, this.travelLimit, fillColor, 0, 0, 0, 0);
   }

   /**
    * Restores defaults, then configures by mode. Modes 5 and 6 share strip sizes and differ only
    * in start phase (3 shrinks strips, 1 grows them); 7 and 8 open or close two bars; 14 and 15
    * randomize each scanline and skip the grid. Every other mode, 12 and 13 included, leaves the
    * switch to build the grid.
    */
   void init(int mode) {
      this.mode = mode;
      this.activeRows = 1;
      int line = 0;
      this.originX = 0;
      this.originY = 0;
      this.frameSize = 22;
      this.stepGap = 2;
      this.stepSpeed = 2;
      this.phase = 0;
      this.cellSize = 8;
      switch(mode) {
      case 5:
         this.setup(0, 0, Canvas.width, Canvas.height, 32, 3, 6, 10, 0);
         return;
      case 6:
         this.setup(0, 0, Canvas.width, Canvas.height, 32, 1, 6, 10, 0);
         return;
      case 7:
         // Starts at phase 7: both bars begin half the height plus 3 and shrink by 24 per paint
         // until phase 0.
         this.setParams(0, 0, Canvas.width, (Canvas.height >> 1) + 3, 7, 24, 0, 0, 0, 1, 16777215, Canvas.width, Canvas.height);
         return;
      case 8:
         // Starts at phase 6, growing both bars by 24 per paint. For a 320-pixel height the limit
         // is 163: 24, 48, ..., 144, then 168 clamps to 163 on the seventh paint, which also calls
         // stop.
         this.setParams(0, 0, Canvas.width, Canvas.height, 6, 24, 0, (Canvas.height >> 1) + 3, 0, 1, 16777215, Canvas.width, Canvas.height);
         return;
      case 12:
         this.activeRows = 4;
         break;
      case 13:
         // Counts up from 0 in update, and falls through to the grid build like 10 and 11.
         this.activeRows = 0;
      case 11:
      case 10:
      default:
         break;
      case 14:
      case 15:
         this.activeRows = 0;
         this.rowValues = new int[Canvas.height];

         while(line < Canvas.height) {
            // Masking the sign bit keeps the value non-negative, so % 20 gives 0 to 19.
            this.rowValues[line] = (random.nextInt() & Integer.MAX_VALUE) % 20;
            ++line;
         }

         this.cellSize = 24;
         return;
      }

      // split the screen into 32-pixel cells
      this.colCount = Canvas.width / 32;
      // Rounds up so a partial cell is still covered: 240 pixels is 7 cells plus 16 pixels, giving
      // 8 columns.
      if (Canvas.width % 32 > 0) {
         ++this.colCount;
      }

      this.rowCount = Canvas.height / 32;
      if (Canvas.height % 32 > 0) {
         ++this.rowCount;
      }

      // The arrays are square, sized by the larger count, because paint indexes cellOffsets by
      // column as well as by row.
      int size = this.colCount > this.rowCount ? this.colCount : this.rowCount;
      this.rowValues = new int[size];
      this.cellValues = new int[size][size];
      this.cellOffsets = new int[size];

      for(int i = 0; i < size; ++i) {
         // Each row begins with one active cell.
         this.rowValues[i] = 1;
         this.cellOffsets[i] = i * 32;

         for(int j = 0; j < size; ++j) {
            this.cellValues[i][j] = 0;
         }
      }

   }

   void setParams(int x, int y, int width, int height, int phase, int stepSpeed, int stepGap, int travelLimit, int fillColor, int flags, int lineColor, int screenWidth, int endY) {
      this.fillColor = fillColor;
      this.phase = phase;
      this.travelLimit = travelLimit;
      this.drawWidth = width;
      this.drawHeight = height;
      this.stepSpeed = stepSpeed;
      this.originX = x;
      this.originY = y;
      this.stepGap = stepGap;
      this.flags = flags;
      this.lineColor = lineColor;
      this.endY = endY;
   }

   /**
    * Returns true only on the call that ends the effect. Grid modes 1 to 4 never do so here: paint
    * sees the full last cell and switches to 10 or 11, and the next update returns true.
    */
   boolean update() {
      switch(this.mode) {
      case 1:
      case 2:
         for(int row = 0; row < this.activeRows; ++row) {
            for(int col = 0; col < this.rowValues[row]; ++col) {
               // With cellSize 8 a cell fills in four updates: 8, 16, 24, 32.
               this.cellValues[row][col] += this.cellSize;
               if (this.cellValues[row][col] > 32) {
                  this.cellValues[row][col] = 32;
               }
            }

            // once the last cell of a row is half grown, extend the row and start the next one
            if (this.cellValues[row][this.rowValues[row] - 1] >= 16 && this.rowValues[row] < this.colCount) {
               // Only a row's first extension starts the next row, so each row starts the one
               // below once, and activeRows stops at rowCount. With cellSize 8, the first cell
               // reaches 16 on the second update, so row 0 grows to 2 cells and row 1 goes live
               // then.
               if (this.rowValues[row] == 1) {
                  ++this.activeRows;
                  if (this.activeRows >= this.rowCount) {
                     this.activeRows = this.rowCount;
                  }
               }

               ++this.rowValues[row];
            }
         }

         return false;
      case 3:
      case 4:
         for(int row = 0; row < this.rowCount; ++row) {
            for(int col = 0; col < this.colCount; ++col) {
               // All cells grow together with no cap, so the last one reaches 32 on the fourth
               // update and paint ends the effect.
               this.cellValues[row][col] += this.cellSize;
            }
         }

         return false;
      case 5:
      case 6:
      case 7:
      case 8:
         if ((this.flags & 2) != 0) {
            this.reset();
            return true;
         }

         return false;
      case 9:
      default:
         return false;
      case 10:
      case 11:
         return true;
      case 12:
         // From 4, the fifth update takes it to -1 and ends the effect.
         --this.activeRows;
         if (this.activeRows < 0) {
            this.reset();
            this.mode = 10;
            return true;
         }

         return false;
      case 13:
         // From 0, the fifth update reaches 5 and ends the effect.
         ++this.activeRows;
         if (this.activeRows > 4) {
            this.reset();
            this.mode = 11;
            return true;
         }

         return false;
      case 14:
         // Paint adds 3 more per frame; the sweep ends once it is over 30 pixels past the right
         // edge, beyond 270 on a 240-pixel screen.
         this.activeRows += this.cellSize;
         if (this.activeRows > Canvas.width + 30) {
            this.reset();
            this.mode = 10;
            return true;
         }
         break;
      case 15:
         this.activeRows += this.cellSize;
         if (this.activeRows > Canvas.width + 30) {
            this.reset();
            this.mode = 11;
            return true;
         }
      }

      return false;
   }

   void reset() {
      this.rowValues = null;
      this.cellValues = null;
      this.cellOffsets = null;
   }

   /**
    * For modes 5 to 8 and 14 and 15 this also advances the effect, so each call moves it one step.
    */
   void paint() {
      int extent;
      int index;
      if (this.mode == 14) {
         this.activeRows += 3;
         // Black from the sweep position to the right edge, then each scanline reaches a fresh
         // random 0 to 19 pixels further left, so the edge is ragged and changes every frame.
         screen.fillRegion(this.activeRows, 0, Canvas.width, Canvas.height, 0);

         for(index = 0; index < Canvas.height; ++index) {
            this.rowValues[index] = (random.nextInt() & Integer.MAX_VALUE) % 20;
            screen.fillRegion(this.activeRows - this.rowValues[index], index, Canvas.width, index + 1, 0);
         }

      } else if (this.mode == 15) {
         this.activeRows += 3;
         // Black from the left edge to the sweep position, with each scanline pushed right by its
         // random offset.
         screen.fillRegion(0, 0, this.activeRows, Canvas.height, 0);

         for(index = 0; index < Canvas.height; ++index) {
            this.rowValues[index] = (random.nextInt() & Integer.MAX_VALUE) % 20;
            screen.fillRegion(this.activeRows, index, this.activeRows + this.rowValues[index], index + 1, 0);
         }

      } else {
         if (this.mode != 12 && this.mode != 13) {
            if (this.mode >= 5 && this.mode <= 8) {
               int count = 0;
               // frameSize 0 returns before the division. count is one more strip than fits whole:
               // 240 / 32 + 1 = 8.
               if (this.phase < 5) {
                  if (this.phase == 0) {
                     return;
                  }

                  if (this.frameSize == 0) {
                     return;
                  }

                  count = this.drawWidth / this.frameSize + 1;
               }

               // Advances first, then draws for the phase it lands on, so a switch of phase shows
               // in the same paint.
               switch(this.phase) {
               case 1:
               case 3:
                  // Phases 1 and 3 zero travelled and move on to 2 or 4; that same paint draws at
                  // travelled 0.
                  this.travelled = 0;
                  ++this.phase;
                  break;
               case 2:
                  if ((this.flags & 4) != 0) {
                     break;
                  }

                  this.travelled += this.stepSpeed;
                  if (this.travelled > this.travelLimit) {
                     this.travelled = this.travelLimit;
                     this.phase = 15;
                     this.stop();
                  }
                  break;
               case 4:
                  if ((this.flags & 4) != 0) {
                     break;
                  }

                  this.travelled += this.stepSpeed;
                  if (this.travelled > this.travelLimit) {
                     this.travelled = this.travelLimit;
                     this.phase = 0;
                     this.stop();
                  }
                  break;
               case 6:
                  if ((this.flags & 4) != 0) {
                     break;
                  }

                  this.travelled += this.stepSpeed;
                  if (this.travelled > this.travelLimit) {
                     this.travelled = this.travelLimit;
                     this.phase = 9;
                     this.stop();
                  }
                  break;
               case 7:
               case 10:
               case 12:
                  // The falling phases start from drawHeight and count down to 0.
                  this.travelled = this.drawHeight;
                  ++this.phase;
                  break;
               case 8:
               case 13:
                  if ((this.flags & 4) != 0) {
                     break;
                  }

                  this.travelled -= this.stepSpeed;
                  if (this.travelled < 0) {
                     this.travelled = 0;
                     this.phase = 0;
                     this.stop();
                  }
                  break;
               case 9:
               default:
                  break;
               case 11:
                  if ((this.flags & 4) != 0) {
                     break;
                  }

                  this.travelled += this.stepSpeed;
                  if (this.travelled > this.travelLimit) {
                     this.travelled = this.travelLimit;
                     this.phase = 14;
                     this.stop();
                  }
               }

               switch(this.phase) {
               case 2:
               case 15:
                  for(index = 0; index < count; ++index) {
                     // Strip i starts frameSize / 3 wide, less stepGap per earlier strip, and is
                     // full once travelled reaches frameSize - frameSize / 3 + stepGap * i. With
                     // 32 and 10, strip 0 is full at 22 and strip 7 at 92, below the limit of 132.
                     extent = this.frameSize / 3 - this.stepGap * index + this.travelled;
                     extent = extent < this.frameSize ? extent : this.frameSize;
                     screen.fillRect(this.originX + this.frameSize * index, this.originY, extent, this.drawHeight, this.fillColor);
                  }
                  break;
               case 4:
                  for(index = 0; index < count; ++index) {
                     // Strip i keeps its right edge at originX + frameSize * (i + 1) while its
                     // left edge moves right, reaching width 0 at travelled frameSize + stepGap *
                     // i: 32 for strip 0, 102 for strip 7.
                     extent = this.stepGap * index - this.travelled;
                     extent += this.frameSize;
                     extent = extent > 0 ? extent : 0;
                     screen.fillRect(this.originX + this.frameSize * index - this.stepGap * index + this.travelled, this.originY, extent, this.drawHeight, this.fillColor);
                  }
                  break;
               case 6:
               case 8:
               case 9:
                  screen.fillRect(this.originX, this.originY, this.drawWidth, this.travelled, this.fillColor);
                  if ((this.flags & 1) != 0) {
                     screen.drawLine(this.originX, this.originY + this.travelled - 3, this.originX + this.drawWidth, this.originY + this.travelled - 3, this.lineColor);
                  }

                  screen.fillRect(this.originX, this.endY - this.travelled, this.drawWidth, this.travelled, this.fillColor);
                  if ((this.flags & 1) != 0) {
                     screen.drawLine(this.originX, this.endY - this.travelled + 3, this.drawWidth, this.endY - this.travelled + 3, this.lineColor);
                  }
                  break;
               case 11:
               case 13:
               case 14:
                  // Subtraction binds before >>, so the top is (endY - travelled) / 2 and the bar
                  // is centred on endY / 2: endY 320 and travelled 100 give rows 110 to 210.
                  screen.fillRect(this.originX, this.endY - this.travelled >> 1, this.drawWidth, this.travelled, this.fillColor);
               }

            } else if (this.mode == 11) {
               screen.fillRegion(0, 0, Canvas.width, Canvas.height, 0);
            } else if (this.rowValues != null && this.mode != 10) {
               for(int row = 0; row < this.rowCount; ++row) {
                  int rowY = this.cellOffsets[row];

                  for(int col = 0; col < this.colCount; ++col) {
                     int colX = this.cellOffsets[col];
                     int size = 0;
                     // Modes 2 and 4 draw the cell value as a growing square, modes 1 and 3 draw
                     // 32 minus it as a shrinking one, and other modes draw size 0.
                     if (this.mode != 2 && this.mode != 4) {
                        if (this.mode == 1 || this.mode == 3) {
                           size = 32 - this.cellValues[row][col];
                        }
                     } else {
                        size = this.cellValues[row][col];
                     }

                     // center the square inside its 32-pixel cell
                     int inset = 32 - size >> 1;
                     screen.fillRegion(colX + inset, rowY + inset, colX + inset + size, rowY + inset + size, 0);
                  }
               }

               // The bottom-right cell fills last, or with all the others in modes 3 and 4, so at
               // 32 the effect is over: shrinking modes go to 10, growing ones to 11, which keeps
               // the screen black.
               if (this.cellValues[this.rowCount - 1][this.colCount - 1] >= 32) {
                  if (this.mode != 2 && this.mode != 4) {
                     this.mode = 10;
                  } else {
                     this.mode = 11;
                  }

                  this.reset();
               }

            }
         } else {
            // Draws a 32 by 32 tile from image 2 on every cell, from bottom-right back to
            // top-left, passing activeRows as drawTile's second argument.
            BitmapHolder image = sprites.loadImage(2);

            for(int col = this.colCount - 1; col >= 0; --col) {
               for(int row = this.rowCount - 1; row >= 0; --row) {
                  screen.drawTile(image, this.activeRows, 32, 32, this.cellOffsets[col], this.cellOffsets[row], 0);
               }
            }

         }
      }
   }

   /**
    * Only sets the flag; update does the reset and reports the end.
    */
   void stop() {
      this.flags |= 2;
   }
}
