#!/usr/bin/env bash
# Stand-in for the label printer (a device, not rebuilt): a CUPS queue on Debian's cups-pdf
# that writes each job as a PDF into ~/PDF of the user who printed. Safe to run again.
set -e
pkgs="cups printer-driver-cups-pdf cups-bsd xvfb"
if ! dpkg -s $pkgs >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y $pkgs
fi
lpstat -r 2>/dev/null | grep -q "is running" || cupsd  # a cupsd just ended may linger as a zombie
for i in $(seq 50); do lpstat -r 2>/dev/null | grep -q "is running" && break; sleep 0.2; done
lpadmin -p etiket -E -v cups-pdf:/ -m lsb/usr/cups-pdf/CUPS-PDF_opt.ppd
lpadmin -d etiket
