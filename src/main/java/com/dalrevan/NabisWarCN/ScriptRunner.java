/*
 * Interprets per-actor animation bytecode read from ACT files. run resolves an actor's id and pose
 * to a script offset, then executes opcodes that set image, frame, size, offset, flip, scale,
 * sound and state until an opcode ends the tick. Progress is kept in the actor's scriptPos,
 * scriptOffset and repeat counters, so each call continues where the previous one stopped. A child
 * actor spawned by a script is advanced at the start of each later call on its parent. ACT files
 * are cached in a static array shared by every runner.
 */
package com.dalrevan.NabisWarCN;

import app.draw.Engine;

class ScriptRunner {
    /**
     * Used only to load an ACT file whose cache slot is still empty, so it must be set before any
     * actor from an unloaded file runs.
     */
    Engine loader;
    /**
     * One slot per ACT file, indexed by id >> 7, so only ids below 1024 have a slot. A larger id
     * throws inside run, and the exception is caught and printed there.
     */
    static byte[][]  byteCache = new byte[8][];
    /**
     * Shared by every runDefault call, so the opcode 0x9 offsets from all such actors add up in
     * this one object.
     */
    static TrackState defaultState = new TrackState();

    boolean step(Actor actor)
    {
        // Without a track, opcode 0x9 still steps past its operands but moves nothing.
        return run(actor, null);
    }

    boolean run(Actor actor, TrackState track)
    {
        try {
            byte[] file;
            int actNum;
            boolean running = true;

            int id = actor.id;
            // The low seven bits pick the motion and the higher bits pick the file: id 130 gives
            // motion 2 in ACT2.bin.
            int motion = id & 127;
            if (motion == 0) return false;

            // A change of id or pose since the last run resets the actor but keeps both values, so
            // the script is located again from its start.
            if (id != actor.lastId || actor.pose != actor.lastPose) {
                int pos = actor.pose;
                reset(actor);
                actor.id = id;
                actor.pose = pos;
            }
            actor.lastId = actor.id;
            actor.lastPose = actor.pose;

            // The child advances before the parent reads its own opcodes, and it runs without a
            // track.
            if (actor.child != null) run(actor.child, null);    //子を回す

            actNum = (actor.id >> 7) + 1;
            if (byteCache[actNum - 1] == null) byteCache[actNum - 1] = loader.loadAsset("ACT" + actNum + ".bin");
            file = byteCache[actNum - 1];
            if (actor.scriptPos == 0) {
                // locate the script of this motion inside the ACT file
                int pos = 4 + (Engine.readInt(file, 0)) * 4;
                pos += Engine.readInt(file, (motion * 4) + 4);
                pos += Engine.unsignedShort(Engine.readShort(file, pos + (actor.pose * 2)));
                actor.scriptPos = pos;
                // scriptPos 0 also means the script is not located yet, so a resolved position of
                // 0 makes run return false and the lookup is retried on the next call.
                if (actor.scriptPos == 0) {
                    actor.scriptOffset = 0;
                    return false;
                }
                actor.scriptOffset = 0;
            }
            // While a repeat count set by opcode 0x5 remains, the call only counts down and keeps
            // the current frame without reading any opcode.
            if (actor.repeatLeft > 0) {
                actor.repeatLeft--;
                return true;
            }
            while (running) {
                // Operands start two bytes past each opcode, and every case advances scriptOffset
                // by its full length so the next byte read is again an opcode.
                switch (file[actor.scriptPos + actor.scriptOffset]) {
                    case 0x3:
                        actor.image = (short) Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 2);
                        actor.frameX = actor.frameY = 0;
                        actor.width = Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 4);
                        actor.height = Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 6);
                        actor.scriptOffset += 8;
                        // Clears the bit that opcode 0x20 sets.
                        actor.state &= ~8;
                        break;
                    case 0x4:
                        // Adding 256 and masking reads the byte as unsigned, so 0xFF gives frame
                        // 255 rather than -1. With width 32, frame 3 gives frameX 96.
                        actor.frame = (short) ((file[actor.scriptPos + actor.scriptOffset + 2] + 256) & 0xFF);
                        actor.frameX = actor.frameY = 0;
                        // Image ids encode their source: below 1000 from 0x3 or 0x20, 1000 and
                        // up from 0xB, 2000 and up from 0xC.
                        if (actor.image < 1000 && actor.frame > 0) {
                            actor.frameX = (short) (actor.width * actor.frame);
                        }
                        actor.scriptOffset += 3;
                        break;
                    case 0x5:
                        actor.repeat = file[actor.scriptPos + actor.scriptOffset + 2];
                        actor.repeatLeft = actor.repeat;
                        actor.scriptOffset += 3;
                        break;
                    case 0x6:
                        actor.offsetX = Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 2);
                        actor.offsetY = Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 4);
                        actor.scriptOffset += 6;
                        break;
                    case 0xF:
                        // The child is built and stepped only once, so its first frame is set at
                        // once. Later passes skip this but still step over the ten-byte
                        // instruction.
                        if (actor.child == null) {
                            actor.child = new Actor();
                            actor.child.id = Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 2);
                            actor.child.pose = Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 4);
                            actor.child.rangeX = Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 6);
                            actor.child.rangeY = Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 8);
                            step(actor.child);
                        }
                        actor.scriptOffset += 10;
                        break;
                    case 0x10:
                        actor.state |= 32;
                        actor.scriptOffset += 2;
                        break;
                    case 0x14:
                        actor.flip = 0;
                        actor.scriptOffset += 2;
                        break;
                    case 0x15:
                        actor.flip = 1;
                        actor.scriptOffset += 2;
                        break;
                    case 24:
                        // Bit 0x100 is kept alongside the low bits, but 0x14 and 0x15 overwrite
                        // flip and clear it.
                        actor.flip |= 0x100;
                        // Values are in thousandths, so 1500 gives scale 1.5 and 500 gives alpha
                        // 0.5.
                        actor.scale = Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 2) / 1000f;
                        actor.alpha = Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 4) / 1000f;
                        actor.scriptOffset += 6;
                        break;
                    case 60:
                        actor.sound = (short) file[actor.scriptPos + actor.scriptOffset + 2];
                        actor.scriptOffset += 3;
                        break;
                    case 0x9:
                        if (track != null) {
                            // The deltas are signed bytes, so each pass moves the track by -128 to
                            // 127.
                            track.offsetX += file[actor.scriptPos + actor.scriptOffset + 2];
                            track.offsetY += file[actor.scriptPos + actor.scriptOffset + 3];
                        }
                        actor.scriptOffset += 4;
                        break;
                    case 0xA:
                        actor.frameX = Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 2);
                        actor.frameY = Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 4);
                        actor.width = Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 6);
                        actor.height = Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 8);
                        actor.scriptOffset += 10;
                        break;
                    case 0xB:
                        actor.image = (short) (1000 + Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 2));
                        actor.width = (short) Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 4);
                        actor.height = (short) Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 6);
                        actor.scriptOffset += 8;
                        break;
                    case 0xC:
                        // Width and height are signed bytes here, so values above 127 become
                        // negative.
                        actor.image = (short) (file[actor.scriptPos + actor.scriptOffset + 2] + 2000);
                        actor.width = (short) file[actor.scriptPos + actor.scriptOffset + 3];
                        actor.height = (short) file[actor.scriptPos + actor.scriptOffset + 4];
                        actor.scriptOffset += 5;
                        break;
                    case 0x1E:
                        actor.state &= ~2;
                        actor.scriptOffset += 2;
                        break;
                    case 0x1F:
                        // Assigns rather than ORs, so every other state bit is cleared.
                        actor.state = 2;
                        actor.scriptOffset += 2;
                        break;
                    case 0x70:
                        actor.repeatLeft = actor.repeat;
                        // The new pose differs from lastPose, so the next call resets the actor and
                        // locates the new entry.
                        actor.pose = file[actor.scriptPos + actor.scriptOffset + 2];
                        actor.scriptOffset = 0;
                        actor.state |= 1;
                        running = false;
                        break;
                    case 0x71:
                        actor.repeatLeft--;
                        // While the count is positive the loop steps over this opcode and reads
                        // the next one.
                        if (actor.repeatLeft > 0) {
                            actor.scriptOffset += 2;
                            break;
                        }
                        actor.repeatLeft = actor.repeat;
                        // When the count runs out it is reloaded for the next loop, and the tick
                        // ends with bit 1 set while scriptOffset still points at this opcode.
                        actor.state |= 1;
                        running = false;
                        break;
                    case 0x77:
                        actor.repeatLeft = actor.repeat;
                        // Restarts from the script's first opcode on the next call, without
                        // setting bit 1.
                        actor.scriptOffset = 0;
                        running = false;
                        break;
                    case 0x20:
                        actor.image = (short) Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 2);
                        actor.clipX = (short) Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 4);
                        actor.clipY = (short) Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 6);
                        actor.width = (short) Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 8);
                        actor.height = (short) Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 10);
                        actor.scriptOffset += 12;
                        // Replaces all state bits with 8, which opcode 0x3 clears.
                        actor.state = 8;
                        break;
                    case 0x7F:
                        actor.repeatLeft = actor.repeat;
                        // Steps past itself before stopping, so the next call continues with the
                        // following opcode.
                        actor.scriptOffset += 2;
                        running = false;
                        break;
                    default:
                        // Any unknown opcode ends the tick and restarts the script from its first
                        // opcode.
                        actor.scriptOffset = 0;
                        running = false;
                }
            }

        }catch(Exception e){
            // Any failure, such as a read past the end of the file, is printed and the call still
            // returns true.
            e.printStackTrace();
        }

        return true;
    }

    boolean runDefault(Actor actor)
    {
        return run(actor, defaultState);
    }

    void reset(Actor actor)
    {
        // All script fields are cleared and the child is dropped. scale, alpha, sound, frameX and
        // frameY are left as they were.
        actor.id = actor.pose = actor.flip = actor.image = actor.frame = actor.width = actor.state = 0;
        actor.height = actor.offsetX = actor.offsetY = actor.rangeX = actor.rangeY = actor.repeat = 0;
        actor.lastId = actor.lastPose = actor.scriptPos = actor.clipX = actor.clipY = actor.repeatLeft = 0;
        actor.scriptOffset = 0;
        actor.child = null;
    }
}
