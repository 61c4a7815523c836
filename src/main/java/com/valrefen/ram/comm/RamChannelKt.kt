package com.valrefen.ram.comm
