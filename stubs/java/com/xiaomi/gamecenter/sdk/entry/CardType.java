// Stand-in for the Xiaomi game center SDK (com.xiaomi.gamecenter.sdk): card kinds; none is offered.
package com.xiaomi.gamecenter.sdk.entry;

public enum CardType {
}
