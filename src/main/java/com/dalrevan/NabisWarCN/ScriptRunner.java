package com.dalrevan.NabisWarCN;

import app.draw.Engine;

/**
 * Interprets actor motion scripts stored in ACT files. loader must be set before any run.
 */
class ScriptRunner {
    Engine loader;
    /**
     * There is one slot per ACT file, so id>>7 must be 0..7. Each file is loaded once and kept.
     */
    static byte[][]  byteCache = new byte[8][];
    /**
     * runDefault shares this state, so offsets from every actor run that way accumulate here.
     */
    static TrackState defaultState = new TrackState();

    boolean step(Actor actor)
    {
        return run(actor, null);
    }

    boolean run(Actor actor, TrackState track)
    {
        try {
            byte op;
            byte[] file;
            int actNum;
            boolean sw = true;

            int id = actor.id;
            // The low 7 bits select the motion. Motion 0 returns false and leaves the actor
            // untouched.
            int motion = id & 127;
            if (motion == 0) return false;

            // A change of id or posX since the last run resets the actor but keeps both values, so
            // the script is located again from its start.
            if (id != actor.savedA || actor.posX != actor.savedB) {
                int pos = actor.posX;
                reset(actor);
                actor.id = id;
                actor.posX = pos;
            }
            actor.savedA = actor.id;
            actor.savedB = actor.posX;

            // The child is advanced before its parent, always with no track.
            if (actor.child != null) run(actor.child, null);    //子を回す

            // For example, id 300 gives 300>>7 = 2, which loads ACT3.bin with motion 300&127 = 44.
            actNum = (actor.id >> 7) + 1;
            if (byteCache[actNum - 1] == null) byteCache[actNum - 1] = loader.loadAsset("ACT" + actNum + ".bin");
            file = byteCache[actNum - 1];
            if (actor.scriptPos == 0) {
                // locate the script of this motion inside the ACT file
                int pos = 4 + (Engine.readInt(file, 0)) * 4;
                pos += Engine.readInt(file, (motion * 4) + 4);
                pos += Engine.unsignedShort(Engine.readShort(file, pos + (actor.posX * 2)));
                actor.scriptPos = pos;
                // A scriptPos of 0 means both "not located yet" and "no script", so the next call
                // tries to locate it again.
                if (actor.scriptPos == 0) {
                    actor.scriptOffset = 0;
                    return false;
                }
                actor.scriptOffset = 0;
            }
            // After a wait is set, each call only counts repeatLeft down, without reading opcodes.
            if (actor.repeatLeft > 0) {
                actor.repeatLeft--;
                return true;
            }
            while (sw) {
                // Each opcode reads operands from byte 2 on and advances by its own length. The
                // lengths must match the file, or every later opcode is misread.
                switch (op = file[actor.scriptPos + actor.scriptOffset]) {
                    case 0x3:
                        actor.speed = (short) Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 2);
                        actor.velX = actor.velY = 0;
                        actor.delay = Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 4);
                        actor.duration = Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 6);
                        actor.scriptOffset += 8;
                        actor.state &= ~8;
                        break;
                    case 0x4:
                        // Adding 256 and masking reads the byte as unsigned, in the range 0..255.
                        actor.frame = (short) ((file[actor.scriptPos + actor.scriptOffset + 2] + 256) & 0xFF);
                        actor.velX = actor.velY = 0;
                        // Speed bands encode their source: below 1000 from 0x3 or 0x20, 1000 and
                        // up from 0xB, 2000 and up from 0xC.
                        if (actor.speed < 1000 && actor.frame > 0) {
                            actor.velX = (short) (actor.delay * actor.frame);
                        }
                        actor.scriptOffset += 3;
                        break;
                    case 0x5:
                        actor.repeat = file[actor.scriptPos + actor.scriptOffset + 2];
                        actor.repeatLeft = actor.repeat;
                        actor.scriptOffset += 3;
                        break;
                    case 0x6:
                        actor.valueA = Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 2);
                        actor.valueB = Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 4);
                        actor.scriptOffset += 6;
                        break;
                    case 0xF:
                        // The child is created only once; later passes just skip the 8 operand
                        // bytes.
                        if (actor.child == null) {
                            actor.child = new Actor();
                            actor.child.id = Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 2);
                            actor.child.posX = Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 4);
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
                        actor.posY = 0;
                        actor.scriptOffset += 2;
                        break;
                    case 0x15:
                        actor.posY = 1;
                        actor.scriptOffset += 2;
                        break;
                    case 24:
                        // Bit 0x100 is kept alongside the low bits, but 0x14 and 0x15 overwrite
                        // posY and clear it.
                        actor.posY |= 0x100;
                        // Values are stored in thousandths: 1500 becomes 1.5f.
                        actor.scale = Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 2) / 1000f;
                        actor.alpha = Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 4) / 1000f;
                        actor.scriptOffset += 6;
                        break;
                    case 60:
                        actor.angle = (short) file[actor.scriptPos + actor.scriptOffset + 2];
                        actor.scriptOffset += 3;
                        break;
                    case 0x9:
                        // With no track, the offsets are dropped but the operand bytes are still
                        // consumed.
                        if (track != null) {
                            track.offsetX += file[actor.scriptPos + actor.scriptOffset + 2];
                            track.offsetY += file[actor.scriptPos + actor.scriptOffset + 3];
                        }
                        actor.scriptOffset += 4;
                        break;
                    case 0xA:
                        actor.velX = Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 2);
                        actor.velY = Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 4);
                        actor.delay = Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 6);
                        actor.duration = Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 8);
                        actor.scriptOffset += 10;
                        break;
                    case 0xB:
                        actor.speed = (short) (1000 + Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 2));
                        actor.delay = (short) Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 4);
                        actor.duration = (short) Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 6);
                        actor.scriptOffset += 8;
                        break;
                    case 0xC:
                        actor.speed = (short) (file[actor.scriptPos + actor.scriptOffset + 2] + 2000);
                        actor.delay = (short) file[actor.scriptPos + actor.scriptOffset + 3];
                        actor.duration = (short) file[actor.scriptPos + actor.scriptOffset + 4];
                        actor.scriptOffset += 5;
                        break;
                    case 0x1E:
                        actor.state &= ~2;
                        actor.scriptOffset += 2;
                        break;
                    case 0x1F:
                        actor.state = 2;
                        actor.scriptOffset += 2;
                        break;
                    case 0x70:
                        actor.repeatLeft = actor.repeat;
                        // The new posX differs from savedB, so the next call resets the actor and
                        // locates the new entry.
                        actor.posX = file[actor.scriptPos + actor.scriptOffset + 2];
                        actor.scriptOffset = 0;
                        actor.state |= 1;
                        sw = false;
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
                        actor.state |= 1;
                        sw = false;
                        break;
                    case 0x77:
                        actor.repeatLeft = actor.repeat;
                        // Execution restarts from the script's start on the next call.
                        actor.scriptOffset = 0;
                        sw = false;
                        break;
                    case 0x20:
                        actor.speed = (short) Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 2);
                        actor.hitX = (short) Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 4);
                        actor.hitY = (short) Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 6);
                        actor.delay = (short) Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 8);
                        actor.duration = (short) Engine.readShort(file, actor.scriptPos + actor.scriptOffset + 10);
                        actor.scriptOffset += 12;
                        actor.state = 8;
                        break;
                    case 0x7F:
                        actor.repeatLeft = actor.repeat;
                        // Execution resumes just after this opcode on the next call.
                        actor.scriptOffset += 2;
                        sw = false;
                        break;
                    default:
                        // Unknown opcodes stop execution, and the script restarts from its start
                        // next time.
                        actor.scriptOffset = 0;
                        sw = false;
                }
            }

        }catch(Exception e){
            // Errors, including a bad ACT index or offset, are only printed, and run still returns
            // true.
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
        // All script fields are cleared and the child is dropped. scale, alpha, angle, velX and
        // velY are left as they were.
        actor.id = actor.posX = actor.posY = actor.speed = actor.frame = actor.delay = actor.state = 0;
        actor.duration = actor.valueA = actor.valueB = actor.rangeX = actor.rangeY = actor.repeat = 0;
        actor.savedA = actor.savedB = actor.scriptPos = actor.hitX = actor.hitY = actor.repeatLeft = 0;
        actor.scriptOffset = 0;
        actor.child = null;
    }
}
