package tech.cydatra;

/** The host activity's lifecycle steps that ShareMainLife hands on. */
public enum EnumLifeState {
    onActivityCreate,
    onActivityResume,
    onActivityPause,
    onActivityDestroy
}
