# Sourced by the other scripts: points JAVA_HOME at the Temurin 25 JDK (x86 or Arm).
if [ -z "${JAVA_HOME:-}" ] || ! "$JAVA_HOME/bin/javac" -version 2>&1 | grep -q ' 2[1-9]'; then
  for dir in /usr/lib/jvm/temurin-25-jdk-* /usr/lib/jvm/temurin-2[1-9]-jdk-*; do
    if [ -x "$dir/bin/javac" ]; then export JAVA_HOME="$dir"; break; fi
  done
fi
export PATH="$JAVA_HOME/bin:$PATH"
