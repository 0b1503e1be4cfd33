#version 330 core

// Depth only: the shadow targets have no colour.
void main() {
}
