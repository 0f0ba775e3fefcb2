/*
 * Fields only, no methods: int bounds and hit box, short tile coordinates, a byte kind and an
 * Actor.
 */
package com.dalrevan.NabisWarCN;

class Projectile {
   int left;
   int top;
   int right;
   int bottom;
   int flagBits;
   short tileX;
   short tileY;
   short tileZ;
   int hitX;
   int hitY;
   int hitWidth;
   int hitHeight;
   byte kind;
   int offsetX;
   int offsetY;
   Actor sprite;
}
