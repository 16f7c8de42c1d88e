0 /1.pak
1 /1.s
