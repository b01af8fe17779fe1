// Stand-in for Mob SMSSDK's EventHandler (MobTech, cn.smssdk), which no registry serves: receives the SMS service's
// results (see SMSSDK).
package cn.smssdk;

public abstract class EventHandler {
    public abstract void afterEvent(int event, int result, Object data);
}
