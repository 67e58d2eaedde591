package module.video;

/**
 * The decoder HandlerVideo.moduleId(3) selects. No file of the tree holds its driver (its
 * register tables are in neither generation), so it is written from that one caller: it keeps
 * VideoBase's hooks as they are.
 */
public class VideoTP2825 extends VideoBase {
}
