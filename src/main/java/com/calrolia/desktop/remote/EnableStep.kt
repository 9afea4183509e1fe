package com.calrolia.desktop.remote

/**
 * The 17 points at which enabling remote access can stop; [wire] is each
 * step's external name.
 */
enum class EnableStep(val wire: String) {
  /**
   * Each wire string is the step's external name, so editing one changes what is reported, while
   * renaming the constant does not.
   */
  OffMarker("off-marker"),
  Session("session"),
  TailscaleCli("tailscale-cli"),
  Entitlement("entitlement"),
  ServerUrl("server-url"),
  HubTarget("hub-target"),
  Election("election"),
  ControlPlane("control-plane"),
  HomeServer("home-server"),
  ServeConfig("serve-config"),
  Scope("scope"),
  Chokepoint("entitlement-chokepoint"),
  Tailnet("tailnet"),
  LoopbackBridge("loopback-bridge"),
  Funnel("funnel"),
  RecordGone("record-gone"),
  Ingress("ingress"),
}
