// Stand-in for Mob SMSSDK's TokenVerifyResult (MobTech, cn.smssdk), which no registry serves: the result of a one-tap
// token verification; the stand-in never performs one, the app only casts to it.
package cn.smssdk.wrapper;

public class TokenVerifyResult {
}
