package app.base;

class StopSignal extends Exception {

}
